/*
 * Pairs an IabHelper response code with a label for logs. Only 0 counts as success, so store
 * errors and the helper's negative codes are both failures.
 */
package com.engine.billing;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult
{
	private final int    response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return response == IabHelper.OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + message + " (response " + response + ")";
	}
}
