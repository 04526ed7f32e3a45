/*
 * Accepts an HTTP request, saves each multipart part whose content type starts with image, video
 * or audio to a file, and answers with an HTML page whose img tag points at the last file saved.
 * service drives the flow: getAppropriatePrefix and getAppropriateSuffix turn a part's content
 * type into temp-file name pieces, copyStream moves the part's bytes into that file, and the file
 * is then renamed to the path the servlet context maps its bare name to. imgName is the only value
 * carried from the upload to the page.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class UploadServletOne extends HttpServlet {


    /**
     * Handle requests.
     * Prints where copied the part component to disk
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


        ServletContext context = request.getServletContext();
        // Stays image.jpg when no part is saved, for example on a non-multipart request or one
        // with only text fields; otherwise it ends as the name of the last saved part.
        String imgName = "image.jpg";

        System.out.println("service parameters " + request.getParameterMap());

        try {
            String contentType = request.getContentType();
            // A null content type, or one not starting with multipart, goes straight to the page,
            // so getParts is only called for multipart requests.
            if (null != contentType && contentType.startsWith("multipart")) {
                for (Part part : request.getParts()) {
                    String ct = part.getContentType();
                    System.out.println("Part " + part.getName() + " " + ct);
                    String prefix = null;
                    String suffix = null;
                    // A part with no content type keeps prefix and suffix null and is skipped at
                    // the next check.
                    if (null != ct) {
                        prefix = getAppropriatePrefix(ct);
                        suffix = getAppropriateSuffix(ct);
                    }
                    if (null != prefix) {
                        // The prefix is always five characters, which meets the three-character
                        // minimum of createTempFile; the directory is the File the container
                        // stores under its temp-dir context attribute.
                        File tempFile = File.createTempFile(prefix, suffix, (File)context.getAttribute("javax.servlet.context.tmpdir"));
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        // Closing in finally releases the file handle even when the copy throws,
                        // and before the file is renamed.
                        try {
                            copyStream(part.getInputStream(), fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                        System.out.println("wrote part to "+tempFile);
                        // now move it to the root
                        imgName = tempFile.getName();
                        // Example: an image/png part is written as image<digits>.jpg, and that
                        // bare name is resolved against the web application root, matching the src
                        // written into the page.
                        String realName = context.getRealPath(imgName);
                        tempFile.renameTo(new File(realName));
                        System.out.println("moved to speculative getRealPath "+realName);

                    }
                }
            }

        } catch (Exception ex) {
            // Any failure, from getParts or from file I/O, is only printed; the page is still
            // written with whatever imgName held at that point.
            ex.printStackTrace();
        }

        response.setContentType("text/html");
        Writer w = response.getWriter();
        w.write("<html>");
        w.write("<head>");
        w.write("</head>");
        w.write("<body>");
        w.write("hello");
        w.write("<br>");
        w.write("<img src='" + request.getContextPath() + "/" + imgName + "'>" );
        w.write("</body>");
        w.write("</html>");

    }


    /**
     * Returns an identifying string for spooling temp files to disk.
     */
    static String getAppropriatePrefix(String contentType) {
        // Matching uses only the start of the type, so image/png and image/gif map the same way as
        // image/jpeg; any other type returns null, which service treats as do not save.
        if (contentType.startsWith("image")) {
            return "image";
        } else if (contentType.startsWith("video")) {
            return "video";
        } else if (contentType.startsWith("audio")) {
            return "audio";
        }
        return null;
    }

    /**
     * Returns the file suffix for spooling temp files to disk.
     */
    static String getAppropriateSuffix(String contentType) {
        // The suffix ignores the subtype: every image gets .jpg, and both video and audio get
        // .mp4, so audio/mpeg ends in .mp4. It returns null in exactly the cases where
        // getAppropriatePrefix does.
        if (contentType.startsWith("image")) {
            return ".jpg";
        } else if (contentType.startsWith("video")) {
            return ".mp4";
        } else if (contentType.startsWith("audio")) {
            return ".mp4";
        }
        return null;
    }

    /**
     * Copies a InputStream into a OutputSteam
     */
     public static void copyStream(InputStream in, OutputStream out)
        throws IOException
    {
        byte[] buffer = new byte[1000];
        // len starts at 1 only so the loop is entered; read returns -1 at end of stream, which
        // ends the loop. Neither stream is closed here, because the caller owns them.
        for (int len = 1; len > 0;) {
            len = in.read(buffer);
            if (len > 0) {
                out.write(buffer, 0, len);
            }
        }
    }

}
