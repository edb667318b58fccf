/*
 * Drives the file browser that "Сохранить в ..." opens from the download form, on a folder fb
 * under disk 0 that is rebuilt before each test. It checks both the names listed and the real
 * files under Emulator.DISK. Screens are Lists titled with the current path; the helpers pick
 * entries by name, fire commands and wait for the screen to change. The browser reopens in the
 * folder it last showed, so setup first walks back to "0:/" and cancels before building the tree.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FileBrowserTest {
    private static final File FB = new File(Emulator.DISK, "0/fb");
    private Form form;

    /** Fires a command that changes the screen and waits for the new one. */
    private static Displayable act(String label) {
        // Compares by identity, so a command that shows the same screen object again would make
        // the wait time out.
        Displayable before = Emulator.current();
        Emulator.command(label);
        Emulator.waitFor(() -> Emulator.current() != before);
        return Emulator.current();
    }

    private static List list() {
        return (List) Emulator.current();
    }

    private static java.util.List<String> names() {
        java.util.List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().size(); i++) {
            names.add(list().getString(i));
        }
        return names;
    }

    private static void select(String name) {
        // Finds the entry by its position among the shown names, so it relies on names being
        // unique.
        list().setSelectedIndex(names().indexOf(name), true);
    }

    private static void choose(String name) {
        select(name);
        List before = list();
        // SELECT_COMMAND is what a List sends when an entry is chosen: a folder opens and a file
        // returns to the form.
        Emulator.display().commandAction(List.SELECT_COMMAND, before);
        Emulator.waitFor(() -> Emulator.current() != before);
    }

    private static void input(String label, String text) {
        ((TextBox) act(label)).setString(text);
        // OK both applies the typed text and leaves the text box.
        act("OK");
    }

    /** Lays out 0:/fb/ with folders a (holding inner) and b and the file f.txt, and opens it. */
    @Before
    public void openFolder() throws IOException {
        this.form = Emulator.downloadForm("http://127.0.0.1/f.txt");
        act("Сохранить в ...");
        // Goes back until the title is the disk root, whatever folder a previous test left open,
        // and then cancels to the form.
        while (!list().getTitle().equals("0:/")) {
            act("Назад");
        }
        act("Отмена");
        if (FB.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(FB.toPath())) {
                // Reverse order puts children before their parents, since File.delete removes only
                // empty folders.
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        new File(FB, "a/inner").mkdirs();
        new File(FB, "b").mkdirs();
        Files.write(new File(FB, "f.txt").toPath(), new byte[] {1, 2, 3});
        act("Сохранить в ...");
        choose("fb");
        assertEquals("0:/fb/", list().getTitle());
    }

    @Test
    public void browsingEntersAndLeavesFolders() {
        // Folders and files are listed together in name order.
        assertEquals(Arrays.asList("a", "b", "f.txt"), names());
        choose("a");
        assertEquals("0:/fb/a/", list().getTitle());
        assertEquals(Arrays.asList("inner"), names());
        act("Назад");
        assertEquals("0:/fb/", list().getTitle());
        act("Назад");
        // From the root, "Назад" closes the browser and returns to the same form.
        assertSame(this.form, act("Назад"));
        act("Сохранить в ...");
        assertSame(this.form, act("Отмена"));
    }

    @Test
    public void choosingAFileOrAFolderSetsTheSavePath() {
        // Choosing a file sets its full path; choosing a folder and then "Сохранить" keeps the
        // name f.txt and puts it in that folder.
        choose("f.txt");
        assertSame(this.form, Emulator.current());
        assertEquals("0:/fb/f.txt", ((TextField) this.form.get(1)).getString());
        act("Сохранить в ...");
        choose("a");
        assertSame(this.form, act("Сохранить"));
        assertEquals("0:/fb/a/f.txt", ((TextField) this.form.get(1)).getString());
        act("Сохранить в ...");
        // Reopening shows the folder chosen last.
        assertEquals("0:/fb/a/", list().getTitle());
    }

    private static String alert() {
        return ((StringItem) ((Form) Emulator.current()).get(0)).getText();
    }

    @Test
    public void filesAreMovedOnceAndCopiedAgainButFoldersAreNotTaken() {
        // A folder is not taken, so "Вставить" shows "Файл не выбран".
        select("a");
        Emulator.command("Переместить");
        act("Вставить");
        assertEquals("Файл не выбран", alert());
        act("OK");

        select("f.txt");
        Emulator.command("Переместить");
        choose("a");
        act("Вставить");
        // Moving f.txt into a removes it from fb and clears the taken file, so a second "Вставить"
        // has nothing to paste.
        assertEquals(Arrays.asList("f.txt", "inner"), names());
        assertFalse(new File(FB, "f.txt").exists());
        act("Вставить");
        assertEquals("Файл не выбран", alert());
        act("OK");

        select("f.txt");
        Emulator.command("Копировать");
        // A copied file stays taken: it is pasted into fb after "Назад" and again into b, leaving
        // copies in fb, a and b.
        act("Назад");
        act("Вставить");
        choose("b");
        act("Вставить");
        assertEquals(Arrays.asList("f.txt"), names());
        assertTrue(new File(FB, "f.txt").isFile() && new File(FB, "a/f.txt").isFile());
    }

    @Test
    public void deleteAsksFirstAndTakesAFolderWithAllItHolds() {
        select("a");
        act("Удалить");
        assertEquals("Удалить a?", alert());
        // "Нет" keeps the folder; "Да" removes it together with the folder inner it holds.
        act("Нет");
        assertTrue(new File(FB, "a").exists());
        act("Удалить");
        act("Да");
        assertEquals(Arrays.asList("b", "f.txt"), names());
        assertFalse(new File(FB, "a").exists());
    }

    @Test
    public void newFolderAndRenameTakeTheTypedName() {
        input("Новая папка", "n");
        assertTrue(new File(FB, "n").isDirectory());
        select("f.txt");
        input("Переименовать", "g.txt");
        assertEquals(Arrays.asList("a", "b", "g.txt", "n"), names());
        select("g.txt");
        // An empty name renames nothing and makes no folder, so the list stays the same.
        input("Переименовать", "");
        input("Новая папка", "");
        assertEquals(Arrays.asList("a", "b", "g.txt", "n"), names());
    }

    @Test
    public void diskInfoShowsOneLineAndADiskCanBeChosen() {
        // Opened twice so the single line is checked on each opening.
        for (int i = 0; i < 2; i++) {
            Form info = (Form) act("Диск инфо");
            assertEquals(1, info.size());
            assertTrue(alert().matches("Свободно на диске: \\d+Kb"));
            act("OK");
        }
        // Disk 4 can be chosen once this folder exists under the disk root.
        new File(Emulator.DISK, "4").mkdirs();
        input("Выбрать диск", "4:/");
        assertEquals("4:/", list().getTitle());
        input("Выбрать диск", "0:/");
        assertEquals("0:/", list().getTitle());
    }
}
