// Stand-in for the QQ open SDK's IUiListener (not served): the result of a share.
package sharex;

public interface QQUiListener {

    void onComplete(Object response);

    void onError(QQUiError error);

    void onCancel();
}
