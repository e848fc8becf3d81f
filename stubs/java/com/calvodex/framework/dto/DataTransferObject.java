// Stand-in for the outside application framework's result object: a status code and messages that an
// operation hands back to its caller.
package com.calvodex.framework.dto;

public class DataTransferObject {

    public int statusCode;
    public String message;
    public String nativeErrorMessage;
}
