// Stand-in server, media: the images the app builds URLs for (resource/thumbnail, thumbnail_shadow, image,
// image_custom_blur, resources/category) as plain PNGs of the asked size in the colour the seed gives the
// image (data/images.json) or category, and the PDFs of pd contents (resource/pdf) made from data/documents.json.
package stubs.server;

import static stubs.server.StandInServer.send;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

class Media {

    private static final int MAX = 2048;
    private final JsonObject images;
    private final JsonObject documents;
    private final ShowcaseApi showcase;

    Media(StandInServer server, ShowcaseApi showcase) {
        this.images = server.seed("images.json").getAsJsonObject();
        this.documents = server.seed("documents.json").getAsJsonObject();
        this.showcase = showcase;
    }

    void handle(HttpExchange ex, String[] parts) throws IOException {
        String kind = parts.length > 2 ? parts[1] : "";
        String name = parts.length > 2 ? parts[2] : "";
        JsonObject image = images.has(name) ? images.getAsJsonObject(name) : null;
        if (parts[0].equals("resources") && kind.equals("category")) {
            for (JsonElement category : showcase.categories) {
                if (name.equals(str(category.getAsJsonObject(), "id"))) {
                    send(ex, 200, "image/png", png(64, 64, str(category.getAsJsonObject(), "color")));
                    return;
                }
            }
        } else if (kind.equals("pdf") && documents.has(name)) {
            JsonObject doc = documents.getAsJsonObject(name);
            List<String> pages = new ArrayList<>();
            doc.getAsJsonArray("pages").forEach(p -> pages.add(p.getAsString()));
            send(ex, 200, "application/pdf", pdf(str(doc, "title"), pages));
            return;
        } else if (image != null && (kind.equals("thumbnail") || kind.equals("thumbnail_shadow") || kind.equals("image"))) {
            sendImage(ex, image, parts, 3);
            return;
        } else if (image != null && kind.equals("image_custom_blur") && parts.length == 6) {
            sendImage(ex, image, parts, 4); // a blur of a plain colour is that colour
            return;
        }
        StandInServer.notFound(ex);
    }

    /** Width and height follow the name (and blur radius); a missing height keeps the image's own ratio. */
    private static void sendImage(HttpExchange ex, JsonObject image, String[] parts, int at) throws IOException {
        int width = image.get("width").getAsInt(), height = image.get("height").getAsInt();
        int w = parts.length > at ? Integer.parseInt(parts[at]) : width;
        int h = parts.length > at + 1 ? Integer.parseInt(parts[at + 1]) : Math.round((float) w * height / width);
        if (w < 1 || h < 1 || w > MAX || h > MAX) {
            send(ex, 400, "text/plain", "bad size".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png(w, h, str(image, "color")));
    }

    static BufferedImage plain(int w, int h, String color) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static byte[] png(int w, int h, String color) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(plain(w, h, color), "png", out);
        return out.toByteArray();
    }

    private static String pdfText(String text) {
        return "(" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj";
    }

    /** A PDF of A4 pages, each with the title and one page of text (Helvetica, Latin-1). */
    static byte[] pdf(String title, List<String> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            String text = "BT /F1 18 Tf 56 780 Td " + pdfText(title) + " /F1 12 Tf 0 -32 Td " + pdfText(pages.get(i)) + " ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
