/*
 * Serves /upload/ with default multipart settings, logs the request parameters and each part's
 * name and content type, and always replies with a fixed hello page. Nothing from an upload is
 * stored or echoed back.
 */
import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@WebServlet(
    urlPatterns = { "/upload/*" }
)
@MultipartConfig
public class UploadTest extends HttpServlet {


    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        System.out.println("parameters " + request.getParameterMap());

        try {
            String contentType = request.getContentType();
            // getParts is called only for multipart content types.
            if (null != contentType && contentType.startsWith("multipart")) {
                for (Part part : request.getParts()) {
                    String ct = part.getContentType();
                    System.out.println("Part " + part.getName() + " " + ct);
                }
            }

        } catch (Exception ex) {
            // Failures while reading parts are only printed; the same page is sent regardless.
            ex.printStackTrace();
        }

        response.setContentType("text/html");
        Writer w = response.getWriter();
        w.write("<html>\n");
        w.write("<head>\n");
        w.write("</head>\n");
        w.write("<body>\n");
        w.write("hello\n");
        w.write("</body>\n");
        w.write("</html>");

    }
}
