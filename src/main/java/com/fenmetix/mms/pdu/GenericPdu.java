package com.fenmetix.mms.pdu;

/**
 * An MMS PDU as PduPersister loads it. Types with no class of their own load as this class.
 */
public class GenericPdu {
}
