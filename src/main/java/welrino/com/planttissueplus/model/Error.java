/*
 * Holds an error message and an error code as strings. Each has a getter and a setter, and both
 * stay null until set.
 */
package welrino.com.planttissueplus.model;

// Error body of the service: {"errorMessage": "...", "errCode": "..."}
public class Error {
  private String errorMessage;
  private String errCode;

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrCode() {
    return errCode;
  }

  public void setErrCode(String errCode) {
    this.errCode = errCode;
  }
}
