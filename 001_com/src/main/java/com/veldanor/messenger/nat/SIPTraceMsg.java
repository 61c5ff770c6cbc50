package com.veldanor.messenger.nat;

// The fields (ioFlag, time, address, msg) are those of the stack's trace event.
public class SIPTraceMsg extends gov.nist.core.netcodec.SIPTraceEvent {
}
