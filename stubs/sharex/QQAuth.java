// Stand-in for the QQ open SDK's QQAuth (not served): holds the client's token.
package sharex;

public class QQAuth {

    public final QQToken token;

    public QQAuth(QQToken token) {
        this.token = token;
    }
}
