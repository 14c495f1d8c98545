// Stand-in for the QQ open SDK's QQToken (not served): the app id a share is made for.
package sharex;

public class QQToken {

    public final String appId;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
