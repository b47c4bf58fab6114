package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * The report reply has no fields of its own.
 */
@SuppressWarnings("unused")
public class CasReportResponse extends Response {

}
