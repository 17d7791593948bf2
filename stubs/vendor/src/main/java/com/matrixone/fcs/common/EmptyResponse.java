// Stand-in for the vendor FCS client library: an answer whose content is not read.
package com.matrixone.fcs.common;

public class EmptyResponse extends RequestResponse {
}
