/*
 * Runs downloads from the download form against a local HTTP server and checks the file written
 * under Emulator.DISK, the messages shown and the progress screen. The server has three paths:
 * /r/f.bin answers a Range header with 206 and Content-Range, /f.bin always sends the whole body
 * with 200, and /slow.bin sends 2048 bytes and then one byte every 50 ms. Each test fills the form
 * through open, fires "Загрузить" or "Инфо о ссылке" and waits for the message form, whose OK
 * returns to the same form.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DownloadTest {
    /**
     * 5000 bytes filled in serve with a running pattern, so an append at the wrong offset shows up
     * as unequal content.
     */
    private static final byte[] DATA = new byte[5000];
    /**
     * The device path "0:/f.bin" the tests use is written to this file under the emulator's disk
     * root.
     */
    private static final File SAVED = new File(Emulator.DISK, "0/f.bin");
    private static HttpServer server;
    private Form form;

    @BeforeClass
    public static void serve() throws IOException {
        for (int i = 0; i < DATA.length; i++) {
            // The cast keeps the low 8 bits; for example i = 1 gives 38.
            DATA[i] = (byte) (i * 31 + 7);
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers ranges
        server.createContext("/r/f.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Parses a header of the form "bytes=N-": substring(6) skips "bytes=" and the trailing
            // dash is dropped, so "bytes=1000-" gives 1000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-4999/5000");
            }
            // The body is the tail from the offset, for example 4000 bytes when the offset is
            // 1000.
            send(exchange, range == null ? 200 : 206, Arrays.copyOfRange(DATA, from, DATA.length));
        });
        // ignores ranges
        server.createContext("/f.bin", exchange -> send(exchange, 200, DATA));
        // 2 Kb at once, then a byte every 50 ms
        server.createContext("/slow.bin", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // The full length is declared before the first 2048 bytes; the other 2952 take
                // about two and a half minutes at 50 ms each.
                exchange.sendResponseHeaders(200, DATA.length);
                out.write(DATA, 0, 2048);
                out.flush();
                for (int i = 2048; i < DATA.length; i++) {
                    Thread.sleep(50);
                    out.write(DATA[i]);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                System.out.println(e);
            }
        });
        // A thread pool lets the slow response run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // The body length is declared before writing, and closing the exchange ends the response.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Form items by index: 0 is the address, 1 the save path, and the first entries of the choice
     * groups at 2 and 3 are set from resume and back.
     */
    private void open(String path, String savePath, boolean resume, boolean back) {
        this.form = Emulator.downloadForm(url(path));
        ((TextField) this.form.get(1)).setString(savePath);
        ((ChoiceGroup) this.form.get(2)).setSelectedIndex(0, resume);
        ((ChoiceGroup) this.form.get(3)).setSelectedIndex(0, back);
    }

    /** Waits for the message form and returns its text. */
    private static String message() {
        // The message form is told apart by a StringItem as its first item; the download form
        // starts with a TextField, so it never matches.
        Emulator.waitFor(() -> Emulator.current() instanceof Form && ((Form) Emulator.current()).get(0) instanceof StringItem);
        return ((StringItem) ((Form) Emulator.current()).get(0)).getText();
    }

    /**
     * Runs one download to its message and closes it, so the next call starts from the form again.
     */
    private String download(String path, boolean resume) {
        open(path, "0:/f.bin", resume, false);
        Emulator.command("Загрузить");
        String message = message();
        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.current() == this.form);
        return message;
    }

    private static void saved(byte[] content) throws IOException {
        Files.write(SAVED.toPath(), content);
    }

    @Test
    public void downloadReplacesTheFileOrGoesBackToTheBrowser() throws Exception {
        // An existing 9000-byte file must end as exactly the 5000 downloaded bytes, so without
        // resume the file is replaced, not written over in place.
        saved(new byte[9000]);
        assertEquals("Загрузка завершена успешно", download("/f.bin", false));
        assertArrayEquals(DATA, Files.readAllBytes(SAVED.toPath()));

        // Deleting first means the file's presence proves a new write; with the back choice set,
        // the finished download returns to the browser view instead of a message.
        SAVED.delete();
        open("/f.bin", "0:/f.bin", false, true);
        Emulator.command("Загрузить");
        Emulator.shown(BrowserView.class);
        assertArrayEquals(DATA, Files.readAllBytes(SAVED.toPath()));
    }

    @Test
    public void resumeAppendsTheRestOfAFileThatTheServerServesInRanges() throws Exception {
        // Resumes from 1000 and from 4000 saved bytes; the result matches DATA only if the tail
        // requested starts at the saved length and is appended.
        for (int part : new int[] {1000, 4000}) {
            saved(Arrays.copyOf(DATA, part));
            assertEquals("Загрузка завершена успешно", download("/r/f.bin", true));
            assertArrayEquals("with " + part + " bytes saved", DATA, Files.readAllBytes(SAVED.toPath()));
        }
    }

    @Test
    public void resumeIsRefusedWhenTheServerTakesNoRanges() throws Exception {
        byte[] part = Arrays.copyOf(DATA, 1000);
        saved(part);
        // This path ignores ranges, so resume is refused with a message and the 1000 saved bytes
        // stay as they were.
        assertEquals("Сервер не поддерживает докачивания", download("/f.bin", true));
        assertArrayEquals(part, Files.readAllBytes(SAVED.toPath()));

        // With an empty saved file, resume against the same path still succeeds and writes the
        // whole body.
        saved(new byte[0]);
        assertEquals("Загрузка завершена успешно", download("/f.bin", true));
        assertArrayEquals(DATA, Files.readAllBytes(SAVED.toPath()));
    }

    @Test
    public void stopEndsASlowDownloadAndKeepsThePart() throws Exception {
        File part = new File(Emulator.DISK, "0/slow.bin");
        // Deleted so its length measures only this run.
        part.delete();
        open("/slow.bin", "0:/slow.bin", false, false);
        Emulator.command("Загрузить");
        Emulator.waitFor(() -> Emulator.current() != this.form);
        Form progress = (Form) Emulator.current();
        // Expected while only about the first 2 Kb have arrived, shown as 2Kb of 4Kb for 2048 of
        // 5000 bytes.
        Emulator.waitFor(() -> progress.getTitle().equals("Сохранение 50%"));
        assertEquals("2Kb/4Kb", ((Gauge) progress.get(0)).getLabel());
        assertTrue(((StringItem) progress.get(2)).getText().startsWith("Скорость: "));

        Emulator.command("Стоп");
        Emulator.waitFor(() -> Emulator.current() == this.form);
        // the bytes read before the stop are written at once, and no more after them
        Emulator.waitFor(() -> part.length() > 2048);
        // At 50 ms a byte, 300 ms would bring about six more bytes if the download went on; under
        // 2060 allows the few read before the stop, and the prefix check shows they are in order.
        Thread.sleep(300);
        byte[] kept = Files.readAllBytes(part.toPath());
        assertTrue(kept.length < 2060);
        assertArrayEquals(Arrays.copyOf(DATA, kept.length), kept);
    }

    @Test
    public void errorsAreShownAndOkClosesThem() {
        // A missing path brings the server's 404 with its reason phrase.
        assertEquals("HTTP 404: Not Found", download("/missing.bin", false));
        // A save path in a folder that does not exist cannot be opened, and the message names that
        // path.
        open("/f.bin", "0:/missing/f.bin", false, false);
        Emulator.command("Загрузить");
        assertEquals("Ошибка открытия файла: 0:/missing/f.bin", message());
        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.current() == this.form);
    }

    @Test
    public void infoShowsTheServersAnswer() {
        open("/f.bin", "0:/f.bin", false, false);
        Emulator.command("Инфо о ссылке");
        String info = message();
        // The info lists the response fields, starting with the URL and ending with the length.
        assertTrue(info, info.startsWith("URL: " + url("/f.bin")));
        assertTrue(info, info.contains("Protocol: http"));
        assertTrue(info, info.contains("Request Method: GET"));
        assertTrue(info, info.contains("Response Code: 200"));
        assertTrue(info, info.endsWith("Length: 5000"));

        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.current() == this.form);
        ((TextField) this.form.get(0)).setString("http://127.0.0.1:1/f.bin");
        Emulator.command("Инфо о ссылке");
        assertTrue(message().startsWith("Ошибка: "));
    }
}
