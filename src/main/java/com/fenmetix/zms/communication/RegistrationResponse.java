/*
 * Plain holder for values parsed from a registration reply.
 */
package com.fenmetix.zms.communication;

public class RegistrationResponse {
	public String msisdn;
	public boolean supportsConcatenation;
	public boolean shouldUseBitly;
	public boolean bs;
}
