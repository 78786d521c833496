import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.exception.WMSCommunicationException;

/**
 * Example caller: fetches the URL given on the command line with HttpConnection and prints the reply,
 * decoded from the library's wire form (HttpDataWraper) when it is in that form, else as text.
 *
 *   mvn -B -q compile && java -cp target/classes example/FetchUrl.java http://127.0.0.1:8080/path [name=value ...]
 */
public class FetchUrl {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FetchUrl <url> [name=value ...]");
            System.exit(2);
        }
        HttpConnection connection = new HttpConnection(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] param = args[i].split("=", 2);
            connection.addParameter(param[0], param.length > 1 ? param[1] : "");
        }
        try {
            Object reply = connection.doGet();
            System.out.println("status: " + connection.getStatusCode());
            System.out.println("reply (" + reply.getClass().getSimpleName() + "): " + reply);
        } catch (WMSCommunicationException ex) {
            System.out.println("status: " + ex.getStatus() + " error: " + ex.getMessage());
            System.exit(1);
        }
    }
}
