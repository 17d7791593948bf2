/*
 * Adds no members and behaves as PostCommitHandler.
 */
package com.lanvebex.fcs.backend;

public class DeleteHandler extends PostCommitHandler {
}
