/*
 * A file picker and manager over the Siemens File API. It shows the entries of currentDir as an
 * implicit List and writes a chosen path into a TextField. Navigation uses two strings. currentDir
 * is the listed directory, ending with '/'. selectedPath is a name relative to it, which openPath
 * joins on and then resets to "". Opening a directory rebuilds the list, and opening a file fills
 * the target field and returns to returnScreen. Move, copy, paste, delete, rename, new folder and
 * disk selection share one input box and one message form. clipboardMode and inputMode record what
 * the next paste or OK completes. File errors are printed, and most operations then refresh
 * through openPath.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileBrowser implements CommandListener
{
    private DisplayController controller;
    /**
     * Shown on cancel, after a path is chosen, and when backing out of the root.
     */
    private Displayable returnScreen;
    private TextBox nameInput;
    private TextField targetField;
    /**
     * Shared by rename, new folder and disk selection; inputMode tells commandAction which one its
     * OK completes.
     */
    private TextBox inputBox;
    private Form messageForm;
    /**
     * Reused on each disk-info request, which replaces its first item.
     */
    private Form infoForm;
    
    /**
     * Commands are told apart by identity in commandAction. Separate OK objects let OK on the
     * input box differ from OK on an alert or the info form.
     */
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command saveCommand = new Command("Сохранить", Command.SCREEN, 2);
    private Command moveCommand = new Command("Переместить", Command.SCREEN, 3);
    private Command copyCommand = new Command("Копировать", Command.SCREEN, 4);
    private Command pasteCommand = new Command("Вставить", Command.SCREEN, 5);
    private Command deleteCommand = new Command("Удалить", Command.SCREEN, 6);
    private Command newFolderCommand = new Command("Новая папка", Command.SCREEN, 7);
    private Command renameCommand = new Command("Переименовать", Command.SCREEN, 8);
    private Command diskInfoCommand = new Command("Диск инфо", Command.SCREEN, 9);
    private Command selectDiskCommand = new Command("Выбрать диск", Command.SCREEN, 10);
    private Command cancelCommand = new Command("Отмена", Command.SCREEN, 11);
    private Command yesCommand = new Command("Да", Command.SCREEN, 1);
    private Command noCommand = new Command("Нет", Command.SCREEN, 2);
    private Command okCommand = new Command("OK", Command.SCREEN, 1);
    private Command inputOkCommand = new Command("OK", Command.SCREEN, 1);
    private Command inputCancelCommand = new Command("Отмена", Command.SCREEN, 2);
    
    private List fileList;
    /**
     * fileNames and fileIcons are parallel arrays indexed by list position. fileNames is null when
     * the directory is empty.
     */
    private String[] fileNames;
    private Image[] fileIcons;
    /**
     * Backing out of this directory leaves the browser; the comparison ignores case.
     */
    public String rootPath;
    private String currentDir;
    public String selectedPath;
    /**
     * Full path of the file marked by move or copy, so a paste still works after moving to another
     * directory.
     */
    private String clipboardPath = "";
    private String renameSource = "";
    /**
     * Adds saveCommand, which picks the current directory itself instead of a file.
     */
    private boolean saveEnabled = false;
    
    // 0 = empty, 1 = move, 2 = copy
    private int clipboardMode = 0;
    // 3 = rename, 4 = new folder, 5 = select disk
    private int inputMode = 4;
    
    public FileBrowser(DisplayController controller, Displayable returnScreen) {
        this.controller = controller;
        this.returnScreen = returnScreen;
        rootPath = "0:/";
        currentDir = rootPath;
        inputBox = new TextBox("", "", 255, TextField.ANY);
        inputBox.addCommand(inputOkCommand);
        inputBox.addCommand(inputCancelCommand);
        inputBox.setCommandListener(this);
        infoForm = new Form("Инфо");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);
        selectedPath = "";
    }
    
    public final void goToParent() {
        if (currentDir.toUpperCase().equals(rootPath.toUpperCase())) {
            controller.showScreen(returnScreen);
        } else {
            // currentDir ends with '/'. Dropping that slash and then cutting after the previous
            // '/' gives the parent, e.g. "0:/a/b/" becomes "0:/a/".
            currentDir = currentDir.substring(0, currentDir.length() - 1);
            currentDir = currentDir.substring(0, currentDir.lastIndexOf('/') + 1);
            openPath();
        }
    }
    
    /**
     * Lists selectedPath, which openPath has already made absolute. Icon checks use currentDir,
     * which openPath has already set to that directory plus '/' when the path lacked one.
     */
    private void showDirectory() {
        try {
            fileNames = File.list(selectedPath);
            if (fileNames != null) {
                if (fileNames.length != 0) {
                    fileIcons = new Image[fileNames.length];
                    int i = 0;
                    while (i < fileNames.length) {
                        String path = currentDir.concat(fileNames[i]);
                        try {
                            if (File.isDirectory(path)) {
                                fileIcons[i] = controller.folderIcon;
                            } else {
                                fileIcons[i] = controller.fileIcon;
                            }
                        } catch (Exception ex) {
                            System.out.println(ex);
                        }
                        i++;
                    }
                } else {
                    // An empty directory yields a list with no items, so getSelectedIndex returns
                    // -1.
                    fileNames = null;
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        
        if (fileNames != null) {
            // An implicit list: choosing an item fires List.SELECT_COMMAND.
            fileList = new List(currentDir, List.IMPLICIT, fileNames, fileIcons);
        } else {
            fileList = new List(currentDir, List.IMPLICIT);
        }
        
        fileList.addCommand(backCommand);
        if (saveEnabled) {
            fileList.addCommand(saveCommand);
        }
        fileList.addCommand(moveCommand);
        fileList.addCommand(copyCommand);
        fileList.addCommand(pasteCommand);
        fileList.addCommand(deleteCommand);
        fileList.addCommand(newFolderCommand);
        fileList.addCommand(renameCommand);
        fileList.addCommand(diskInfoCommand);
        fileList.addCommand(selectDiskCommand);
        fileList.addCommand(cancelCommand);
        fileList.setCommandListener(this);
        controller.showScreen(fileList);
    }
    
    /**
     * Deletes depth-first: a directory's contents go before the directory. For example,
     * deleteFile("0:/", "a") with a/b.txt deletes "0:/a/b.txt" and then "0:/a". Each call catches
     * its own error, so one failure does not stop its siblings.
     */
    public final void deleteFile(String dir, String name) {
        String fullPath = new StringBuffer().append(dir).append(name).toString();
        try {
            if (File.isDirectory(fullPath)) {
                String[] files = File.list(fullPath);
                if (files != null && files.length != 0) {
                    int i = 0;
                    while (i < files.length) {
                        deleteFile(new StringBuffer().append(fullPath).append('/').toString(), files[i]);
                        i++;
                    }
                }
            }
            System.out.println(fullPath);
            File.delete(fullPath);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    
    /**
     * Entry point for picking a path into field. selectedPath is "" here, so openPath lists
     * currentDir and the browser reopens where it was last left.
     */
    public final void openFieldEditor(TextField field, boolean enableSave) {
        saveEnabled = enableSave;
        targetField = field;
        nameInput = null;
        openPath();
    }
    
    /**
     * A directory path, ending in '/', keeps the file name already in the field. For example,
     * field "0:/old/x.txt" with selectedPath "0:/new/" gives "0:/new/x.txt". Any other path
     * replaces the field.
     */
    private void updateTextField() {
        if (targetField == null) {
            if (selectedPath.endsWith("/")) {
                nameInput.setString(new StringBuffer().append(selectedPath).append(getFileName(nameInput.getString())).toString());
            } else {
                nameInput.setString(selectedPath);
            }
        } else if (selectedPath.endsWith("/")) {
            targetField.setString(new StringBuffer().append(selectedPath).append(getFileName(targetField.getString())).toString());
        } else {
            targetField.setString(selectedPath);
        }
    }
    
    /**
     * Joins selectedPath onto currentDir. A directory is then listed, and a file is written to the
     * field with a return to returnScreen. Calling it with selectedPath "" just refreshes the
     * current directory.
     */
    private void openPath() {
        try {
            selectedPath = currentDir.concat(selectedPath);
            if (File.isDirectory(selectedPath)) {
                if (!selectedPath.endsWith("/")) {
                    currentDir = new StringBuffer().append(selectedPath).append('/').toString();
                }
                showDirectory();
            } else {
                updateTextField();
                controller.showScreen(returnScreen);
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        // Reset even after an error, so the next call starts from currentDir alone.
        selectedPath = "";
    }
    
    /**
     * Returns the text after the last '/', e.g. "0:/a/b.txt" gives "b.txt". With no '/',
     * lastIndexOf gives -1 and the whole string is returned.
     */
    public static final String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
    
    /**
     * Keeps everything up to and including the last '/'; with no '/' the result is "".
     */
    public static final String getDirectory(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
    
    /**
     * Type 1 adds Yes/No, and Yes is always handled as deleting the selected list entry. Other
     * types offer only OK, which returns to the list.
     */
    public final void showAlert(String title, String message, int type) {
        messageForm = new Form(title);
        messageForm.append(message);
        if (type == 1) {
            messageForm.addCommand(yesCommand);
            messageForm.addCommand(noCommand);
        } else {
            messageForm.addCommand(okCommand);
        }
        messageForm.setCommandListener(this);
        controller.showScreen(messageForm);
    }
    
    /**
     * Handles the list, the input box, the info form and the message form. The list selection is
     * read first even for events from other screens, so Yes and rename rely on it being unchanged
     * since the dialog opened.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        int selectedIndex = fileList.getSelectedIndex();
        if (cmd == backCommand) {
            goToParent();
        } else if (cmd == saveCommand) {
            // currentDir ends with '/', so updateTextField keeps the field's file name and moves
            // it into this directory.
            selectedPath = currentDir;
            updateTextField();
            selectedPath = ""; // openPath joins it onto currentDir next time
            controller.showScreen(returnScreen);
        } else if (cmd == pasteCommand) {
            if (clipboardMode != 0) {
                fileList.setTitle("Подождите...");
                try {
                    switch (clipboardMode) {
                        case 1:
                            // A move renames the file into currentDir under the same name. The
                            // clipboard clears only if the rename succeeds; a copy keeps it so the
                            // same file can be pasted again.
                            File.rename(clipboardPath, new StringBuffer().append(currentDir).append(getFileName(clipboardPath)).toString());
                            clipboardMode = 0;
                            break;
                        case 2:
                            File.copy(clipboardPath, new StringBuffer().append(currentDir).append(getFileName(clipboardPath)).toString());
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                openPath();
            } else {
                showAlert("Ошибка", "Файл не выбран", 0);
            }
        } else if (cmd == yesCommand) {
            // The title shows a wait message while the delete runs.
            fileList.setTitle("Подождите...");
            try {
                deleteFile(currentDir, fileNames[selectedIndex]);
            } catch (Exception ex) {
                System.out.println(ex);
            }
            openPath();
        } else if (cmd == noCommand || cmd == okCommand || cmd == inputCancelCommand) {
            controller.showScreen(fileList);
        } else if (cmd == newFolderCommand) {
            inputMode = 4;
            inputBox.setTitle("Имя");
            inputBox.setString("");
            controller.showScreen(inputBox);
        } else if (cmd == inputOkCommand) {
            try {
                // Empty input changes nothing, and the list is just refreshed.
                if (!inputBox.getString().equals("")) {
                    switch (inputMode) {
                        case 3:
                            File.rename(new StringBuffer().append(currentDir).append(renameSource).toString(), new StringBuffer().append(currentDir).append(inputBox.getString()).toString());
                            break;
                        case 4:
                            File folder = new File();
                            // A folder is made by opening and then closing the name with a
                            // trailing '/'.
                            folder.close(folder.open(new StringBuffer().append(currentDir).append(inputBox.getString()).append('/').toString()));
                            break;
                        case 5:
                            // goToParent and the name joins expect the root to end with '/'.
                            rootPath = inputBox.getString();
                            if (!rootPath.endsWith("/")) rootPath = rootPath.concat("/");
                            // openPath then lists the new root because selectedPath is "".
                            currentDir = rootPath;
                            break;
                    }
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
            openPath();
        } else if (cmd == cancelCommand) {
            controller.showScreen(returnScreen);
        } else if (cmd == selectDiskCommand) {
            inputMode = 5;
            inputBox.setTitle("Диск");
            inputBox.setString(rootPath);
            controller.showScreen(inputBox);
        } else if (cmd == diskInfoCommand) {
            try {
                // Removes the previous reading. On first use the form is empty, so this throws and
                // the error is only printed.
                infoForm.delete(0);
            } catch (Exception ex) {
                System.out.println(ex);
            }
            try {
                // The value is divided by 1024 with integer division, so 5000 becomes 4.
                infoForm.append(new StringBuffer().append("Свободно на диске: ").append(File.spaceAvailable() / 1024).append("Kb").toString());
            } catch (Exception ex) {
                System.out.println(ex);
            }
            controller.showScreen(infoForm);
        } else if (selectedIndex != -1) {
            if (cmd == List.SELECT_COMMAND) {
                selectedPath = fileNames[selectedIndex];
                openPath();
            } else if (cmd == renameCommand) {
                inputMode = 3;
                inputBox.setTitle("Имя");
                renameSource = fileNames[selectedIndex];
                inputBox.setString(renameSource);
                controller.showScreen(inputBox);
            } else if (cmd == deleteCommand) {
                showAlert("Удалить", new StringBuffer().append("Удалить ").append(fileNames[selectedIndex]).append("?").toString(), 1);
            } else if (!controller.folderIcon.equals(fileIcons[selectedIndex])) {
                // only files, not folders, can be moved or copied
                if (cmd == moveCommand) {
                    // Marking a file replaces any earlier mark. Nothing is copied or moved until
                    // paste.
                    clipboardPath = new StringBuffer().append(currentDir).append(fileNames[selectedIndex]).toString();
                    clipboardMode = 1;
                } else if (cmd == copyCommand) {
                    clipboardPath = new StringBuffer().append(currentDir).append(fileNames[selectedIndex]).toString();
                    clipboardMode = 2;
                }
            }
        }
    }
}
