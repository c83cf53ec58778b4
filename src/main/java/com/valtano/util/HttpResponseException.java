package com.valtano.util;

public class HttpResponseException
    extends Exception
{

    protected int httpResponse;

    public HttpResponseException(String reason, int httpResponse)
    {
        super(reason);
        this.httpResponse = httpResponse;
    }

    /**
     * Returns the httpResponse.
     * @return int
     */
    public int getHttpResponse()
    {
        return httpResponse;
    }

    /**
     * Sets the httpResponse.
     * @param httpResponse The httpResponse to set
     */
    public void setHttpResponse(int httpResponse)
    {
        this.httpResponse = httpResponse;
    }

    public String toString()
    {
        return getMessage() + " " + httpResponse;
    }

}
