package com.lanvebex.fcs.syncserver;

/**
 * Empty placeholder type with no members yet.
 */
class RuleModel {
}
