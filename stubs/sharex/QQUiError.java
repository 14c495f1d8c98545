// Stand-in for the QQ open SDK's UiError (not served).
package sharex;

public class QQUiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public QQUiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
