/*
 * Runs a YouTube search-and-download phone app with Russian-language screens: searching for
 * videos, queuing downloads, listing and deleting them, and choosing where files are saved.
 * startApp only creates a HandlerUI. startPoint checks application properties, initializes the
 * settings, download storage and downloader in that order, shows the search form and starts a
 * RefreshThread. Every command goes through commandAction, which picks a branch by the screen the
 * command came from. Background threads call back through the static helpers at the end, which
 * lock on the MIDlet instance, the same lock commandAction holds. downloadIds and the rows of
 * downloadList must stay index-aligned.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class YourTube extends MIDlet implements CommandListener, HandlerUIIFace {

    /**
     * startPoint initializes only while this is 0 and then always sets it to 1, even if
     * initialization failed. destroyApp tears down the downloader only at 1, and 2 blocks both
     * paths from running again.
     */
    private int appState = 0; //0 Not initialized, 1 Initialized, 2 Destroyed
    /**
     * Set while the delete confirmation is open, so refreshDownloadList leaves downloadList and
     * downloadIds alone while the user's selected row must keep mapping to the same download. The
     * OK and Cancel branches clear it.
     */
    private boolean stopRequested;
    /**
     * Set only by destroyApp. Threads read it through the static isDestroyRequested under the
     * instance lock.
     */
    private boolean destroyRequested;
    /**
     * Entry i is the storage id of row i in downloadList. showDownloads and refreshDownloadList
     * fill it in the same loop as the rows, so indices from the list can be used here directly.
     */
    private int[] downloadIds;

    /**
     * commandAction compares commands by reference, so screens must add these shared static
     * instances rather than new Command objects with the same label.
     */
    private static final Command cmdOk = new Command("OK", Command.OK, 1);
    private static final Command cmdCancel = new Command("Отмена", Command.CANCEL, 1);
    private static final Command cmdBack = new Command("Назад", Command.BACK, 1);
    private static final Command cmdSave = new Command("Сохранить", Command.SCREEN, 1);
    private static final Command cmdRefresh = new Command("Обновить", Command.SCREEN, 1);
    private static final Command cmdSearch = new Command("Поиск", Command.ITEM, 2);
    private static final Command cmdDownload = new Command("Загрузить", Command.ITEM, 2);
    private static final Command cmdDelete = new Command("Delete", Command.ITEM, 2);
    private static final Command cmdDownloadScreen = new Command("Экран загрузок", Command.SCREEN, 2);
    private static final Command cmdSearchScreen = new Command("Экран поиска", Command.SCREEN, 2);
    private static final Command cmdSettings = new Command("Настройки", Command.SCREEN, 2);
    private static final Command cmdAbout = new Command("О программе", Command.SCREEN, 2);
    private static final Command cmdExit = new Command("Выход", Command.EXIT, 2);

    /* Video formats: display names, file extensions and YouTube format ids, index-aligned */
    private static final String[] videoFormatNames = {
        "MP4 (HD-качество)",
        "MP4 (Хорошее качество)",
        "FLV (Среднее качество)",
        "3GP (Умеренное качество)",
        "3GP (Плохое качество)"
    };
    /**
     * Entry i is the file extension for entry i of videoFormatNames and videoFormatIds. The
     * download OK branch uses one formatGroup index for all three arrays.
     */
    private static final String[] videoFormatExtensions = {
        "mp4",
        "mp4",
        "flv",
        "3gp",
        "3gp"
    };
    /**
     * These ids are what gets stored as the format setting. The download branch maps a stored id
     * back to its index; for example, a stored 5 gives index 2, which is the FLV entry with
     * extension "flv".
     */
    private static final int[] videoFormatIds = {
        22,
        18,
        5,
        17,
        13
    };
    /**
     * Prefills the search field each time showSearch rebuilds the form, so the query survives
     * screen changes.
     */
    private String lastSearchQuery = "";
    /**
     * Replaced only when null or no longer alive, so at most one refresh thread is started by
     * startPoint.
     */
    private Thread refreshThread = null;
    /**
     * The search command starts a new thread only when this one is null or finished, so repeated
     * presses during a search are ignored.
     */
    private Thread searchThread = null;
    /**
     * The screen that was current when settings or about was opened. Back and Save return to the
     * downloads list only when this is downloadList; otherwise they go to the search form.
     */
    private Displayable returnScreen = null;
    private Alert initErrorAlert = null;
    /**
     * While this alert is shown, commandAction ignores every command from it, including
     * cmdRefresh.
     */
    private Alert progressAlert = null;
    private List downloadList = null;
    private Form aboutForm = null;
    private Form searchForm = null;
    private Form downloadForm = null;
    private Form deleteForm = null;
    private Form settingsForm = null;
    private TextField searchField = null;
    private TextField fileNameField = null;
    private TextField pathField = null;
    private ChoiceGroup searchResultsGroup = null;
    private ChoiceGroup formatGroup = null;
    private ChoiceGroup diskGroup = null;

    /**
     * Uses the instance lock, the same one commandAction and refreshDownloadList hold, so the flag
     * changes between whole refreshes, never during one.
     */
    private void resetStopRequested() {
        synchronized (this) {
            this.stopRequested = false;
        }
    }

    /**
     * Java monitors are reentrant, so this works both from threads and from code already holding
     * the instance lock.
     */
    private boolean isStopRequested() {
        boolean retVal;
        synchronized (this) {
            retVal = this.stopRequested;
        }
        return retVal;
    }

    private boolean isDestroyRequested() {
        boolean retVal;
        synchronized (this) {
            retVal = this.destroyRequested;
        }
        return retVal;
    }

    /**
     * Created once in startApp. The null check keeps a second startApp call, for example after a
     * pause, from creating another instance.
     */
    HandlerUI handlerUI;

    /**
     * Returns inputValue with the decoded bytes of an inline array appended. showAbout uses it for
     * the about form's title.
     */
    public static String an(String inputValue) {

        // A new array is built on every call, which matters because Handler1 overwrites its
        // argument.
        byte[] hiddenTitle = {(byte) '(', (byte) ';', (byte) 'Y', (byte) '[', (byte) 'd', (byte) 'Z', (byte) 'Q', (byte) 'a', (byte) '=', (byte) 'I', (byte) ' ', (byte) 'E', (byte) 'o', (byte) 'W', (byte) '!'};
        return inputValue + Handler1(hiddenTitle);
    }
    
      /**
       * Decodes in place: each byte gets added the offset of the matching key byte from 'a', and
       * the 11-byte key repeats, so byte i uses key[i % 11]. For example, an input byte 'a' at
       * position 0 becomes 'p'. Sums are cut to 8 bits by the byte cast. Because the argument
       * array is overwritten, callers pass fresh arrays, such as those from getBytes().
       */
      public static String Handler1(byte[] pstrClear) {
        byte key[] = new byte[]{(byte) 'p', (byte) 'l', (byte) 'a', (byte) 'c', (byte) 'e', (byte) 'h', (byte) 'o', (byte) 'l', (byte) 'd', (byte) 'e', (byte) 'r'};
        int i = 0;
        for (i = 0; i < pstrClear.length; i++) {
            pstrClear[i] = (byte) (key[i % key.length] + pstrClear[i] - (byte) 'a');
        }
        return new String(pstrClear);
    }

    /**
     * Does not initialize the program; that happens in startPoint.
     */
    public void startApp() {
        if (handlerUI == null) {
            handlerUI = new HandlerUI(this);
        }
    }

    /* Initialize the program */
    
    public void startPoint() {
        // The decoded form of this array must equal two application properties. The second
        // property's name is another decoded string followed by "-1". On a mismatch it prints a
        // decoded message and calls notifyDestroyed.
        byte[] strCheck = {(byte) 'Y', (byte) 'b', (byte) 'm', (byte) '_', (byte) 'T', (byte) 'c', (byte) 'N', (byte) 'T', (byte) 25, (byte) '0', (byte) '&', (byte) '@', (byte) 'a', (byte) 'a', (byte) '\\', (byte) 'Y', (byte) 'e', (byte) '`', (byte) 'A', (byte) '8'};

        byte[] strName = {(byte) 'M', (byte) 60, (byte) 60, (byte) 'Y', (byte) 'e', (byte) 'b', (byte) 25, (byte) 61, (byte) 'I', (byte) 'm', (byte) 'X'};

        String p1 = Handler1(strCheck);
        String p2 = getAppProperty(Handler1(strName));
        String p3 = getAppProperty(Handler1("M<<Yeb".getBytes()) + "-1");
        // Only the first strCheck.length characters of the second property are compared, so
        // trailing text is allowed. strCheck keeps its length through decoding. A shorter property
        // value makes substring throw.
        p3 = p3.substring(0, strCheck.length);
        if (!p1.equals(p2) || !p1.equals(p3)) {
            System.out.println(Handler1("P\\jNcg".getBytes()));
            notifyDestroyed();
        }

        // Under the instance lock this block checks that the file connection API is present, then
        // initializes settings, download storage and the downloader in that order. Any exception,
        // or a missing API, replaces the screens with an init error alert whose only command is
        // Exit.
        synchronized (this) {
            if (appState == 0) {
                if (UtilClass.ValidateFileConnectionAPI()) {
                    try {
                        SettingStorageClass.Initialize();
                        DownloadStorageClass.Initialize();
                        DownloaderClass.Initialize();
                        showSearch();
                        // Reentrant on the lock already held. Both flags are cleared before the
                        // thread starts, so it does not begin with a stale stop or destroy
                        // request.
                        synchronized (this) {
                            if (refreshThread == null || !refreshThread.isAlive()) {
                                stopRequested = false;
                                destroyRequested = false;
                                refreshThread = new RefreshThread(this);
                                refreshThread.start();
                            }
                        }
                    } catch (Exception e) {
                        showInitError(e.toString());
                    }
                } else {
                    showInitError("Программа недоступна для вашей платформы");
                }
            }
            appState = 1;
        }
    }

    /* Notify the program that it has been stopped */
    public void pauseApp() {
    }

    /* Notify the program that it is required to quit its execution */
    public void destroyApp(boolean unconditional) {
        // Sets destroyRequested before calling DownloaderClass.Destroy, so threads polling
        // isDestroyRequested can see the request.
        synchronized (this) {
            if (appState == 1) {
                synchronized (this) {
                    destroyRequested = true;
                }
                DownloaderClass.Destroy();
            }
            appState = 2;
        }
    }

    /* Event handler for all commands */
    public void commandAction(Command cmd, Displayable disp) {
        // The whole handler holds the instance lock, which excludes refreshDownloadList while
        // commands change the screens and downloadIds. Screen fields that are still null never
        // match, since equals(null) is false.
        synchronized (this) {
            if (cmd == cmdExit) {
                destroyApp(true);
                notifyDestroyed();
            } else if (disp.equals(progressAlert)) {
            } else if (disp.equals(aboutForm)) {
                if (cmd == cmdBack) {
                    if (returnScreen == searchForm) {
                        showSearch();
                    } else if (returnScreen == downloadList) {
                        showDownloads();
                    } else {
                        showSearch();
                    }
                }
            } else if (disp.equals(searchForm)) {
                if (cmd == cmdSearch) {
                    lastSearchQuery = searchField.getString();
                    // An empty query does nothing. A query entered while a search is running is
                    // kept as lastSearchQuery but starts no thread.
                    if (!lastSearchQuery.equals("") && (searchThread == null || !searchThread.isAlive())) {
                        searchThread = new SearchThread(this, lastSearchQuery);
                        searchThread.start();
                    }
                } else if (cmd == cmdDownload) {
                    // The selected index points straight into SearchClass.GetSearchResults(). This
                    // works because showSearch builds row i of the choice group from element i of
                    // that vector.
                    if (searchResultsGroup.getSelectedIndex() != -1) {
                        VideoClass V = (VideoClass) SearchClass.GetSearchResults().elementAt(searchResultsGroup.getSelectedIndex());
                        // Preselects the format whose id matches the stored setting. If no id
                        // matches, index 0 stays selected; for example, a stored 17 selects index
                        // 3 (3GP).
                        int formatSelected = 0;
                        for (int i = 0; i < videoFormatIds.length; i++) {
                            if (videoFormatIds[i] == SettingStorageClass.GetVideoFormatId()) {
                                formatSelected = i;
                            }
                        }
                        // The file name is proposed from the video title through
                        // UtilClass.MakeValidFilename and may be up to 256 characters.
                        fileNameField = new TextField("Имя файла", UtilClass.MakeValidFilename(V.GetTitle()), 256, TextField.ANY);
                        formatGroup = new ChoiceGroup("Формат видео", ChoiceGroup.EXCLUSIVE, videoFormatNames, null);
                        formatGroup.setSelectedIndex(formatSelected, true);
                        downloadForm = new Form("Загрузить YouTube Видео");
                        downloadForm.append(fileNameField);
                        downloadForm.append(formatGroup);
                        downloadForm.addCommand(cmdOk);
                        downloadForm.addCommand(cmdCancel);
                        downloadForm.setCommandListener(this);
                        Display.getDisplay(this).setCurrent(downloadForm);
                    }
                } else if (cmd == cmdDownloadScreen) {
                    showDownloads();
                } else if (cmd == cmdSettings) {
                    returnScreen = Display.getDisplay(this).getCurrent();
                    showSettings();
                } else if (cmd == cmdAbout) {
                    returnScreen = Display.getDisplay(this).getCurrent();
                    showAbout();
                }
            } else if (disp.equals(downloadForm)) {
                if (cmd == cmdOk) {
                    if (searchResultsGroup.getSelectedIndex() != -1) {
                        if (formatGroup.getSelectedIndex() != -1) {
                            if (!fileNameField.getString().equals("")) {
                                try {
                                    // The chosen format is saved as the new default before the
                                    // download is created, so it persists even if validation or
                                    // Add fails.
                                    SettingStorageClass.SetVideoFormatId(videoFormatIds[formatGroup.getSelectedIndex()]);
                                    VideoClass V = (VideoClass) SearchClass.GetSearchResults().elementAt(searchResultsGroup.getSelectedIndex());
                                    // The file name gets the extension of the chosen format
                                    // appended; for example, "clip" with index 1 becomes
                                    // "clip.mp4" with format id 18.
                                    DownloadClass D = new DownloadClass(
                                            4,
                                            videoFormatIds[formatGroup.getSelectedIndex()],
                                            0, 0,
                                            V.GetTitle(), V.GetURL(),
                                            fileNameField.getString() + "." + videoFormatExtensions[formatGroup.getSelectedIndex()], "");
                                    // Only a download that passes DownloadStorageClass.Validate is
                                    // added; otherwise the storage's validation message is shown.
                                    if (DownloadStorageClass.Validate(D)) {
                                        try {
                                            DownloadStorageClass.Add(D);
                                            showDownloads();
                                        } catch (Exception e) {
                                            showError(e.toString());
                                        }
                                    } else {
                                        showError(DownloadStorageClass.GetValidateErrorMsg());
                                    }
                                } catch (Exception e) {
                                    showError(e.toString());
                                }
                            } else {
                                showError("Пустое имя файла");
                            }
                        } else {
                            showError("Формат видео не выбран");
                        }
                    }
                } else if (cmd == cmdCancel) {
                    showSearch();
                }
            } else if (disp.equals(downloadList)) {
                if (cmd == cmdDelete) {
                    if (downloadList.getSelectedIndex() != -1) {
                        // Set before the confirmation appears so refreshes cannot reorder the
                        // list. The OK branch below reuses this same selected index to find the id
                        // to delete.
                        stopRequested = true;
                        String msg = "Удалить загрузку \"" + DownloadStorageClass.GetCopy(downloadIds[downloadList.getSelectedIndex()]).GetTitle() + "\" ?";
                        deleteForm = new Form("Удалить загрузку");
                        deleteForm.append(msg);
                        deleteForm.addCommand(cmdOk);
                        deleteForm.addCommand(cmdCancel);
                        deleteForm.setCommandListener(this);
                        Display.getDisplay(this).setCurrent(deleteForm);
                    }
                } else if (cmd == cmdSearchScreen) {
                    showSearch();
                } else if (cmd == cmdSettings) {
                    returnScreen = Display.getDisplay(this).getCurrent();
                    showSettings();
                } else if (cmd == cmdAbout) {
                    returnScreen = Display.getDisplay(this).getCurrent();
                    showAbout();
                }
            } else if (disp.equals(deleteForm)) {
                if (cmd == cmdOk) {
                    if (downloadList.getSelectedIndex() != -1) {
                        try {
                            // The id comes from downloadIds through the list's selection, which is
                            // unchanged because refreshes were held back by stopRequested.
                            DownloadStorageClass.Delete(downloadIds[downloadList.getSelectedIndex()]);
                            showDownloads();
                            // Cleared only after showDownloads has rebuilt the list and
                            // downloadIds together.
                            resetStopRequested();
                        } catch (Exception e) {
                            showError(e.toString());
                        }
                    }
                } else if (cmd == cmdCancel) {
                    showDownloads();
                    resetStopRequested();
                }
            } else if (disp.equals(settingsForm)) {
                if (cmd == cmdSave) {
                    if (diskGroup.getSelectedIndex() != -1) {
                        try {
                            // The disk is stored before the directory. The screen returns only
                            // when both calls succeed; otherwise the settings form stays under the
                            // error.
                            SettingStorageClass.SetDestinationDisk(diskGroup.getString(diskGroup.getSelectedIndex()));
                            SettingStorageClass.SetDestinationDir(pathField.getString());
                            if (returnScreen == searchForm) {
                                showSearch();
                            } else if (returnScreen == downloadList) {
                                showDownloads();
                            } else {
                                showSearch();
                            }
                        } catch (Exception e) {
                            showError(e.toString());
                        }
                    } else {
                        showError("Диск не выбран");
                    }
                } else if (cmd == cmdBack) {
                    if (returnScreen == searchForm) {
                        showSearch();
                    } else if (returnScreen == downloadList) {
                        showDownloads();
                    } else {
                        showSearch();
                    }
                }
            }
        }
    }

    /**
     * Builds a new form on each call. MIDlet-Version and MIDlet-Info-URL fall back to placeholder
     * texts when the properties are absent.
     */
    private void showAbout() {
        String programVersion = getAppProperty("MIDlet-Version");
        String programURL = getAppProperty("MIDlet-Info-URL");

        if (programVersion == null) {
            programVersion = "Неизвестная версия";
        }
        if (programURL == null) {
            programURL = "Неизвестный информационный URL";
        }
        aboutForm = new Form(YourTube.an("О программе"));
        try {
            // If the icon cannot be loaded, the exception is ignored and the form is shown without
            // the image.
            aboutForm.append(new ImageItem(null, Image.createImage("/icons/icon-big.png"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null));
        } catch (Exception E) {
        }
        aboutForm.append("\nПеревод - USER101\nYourTube Версия " + programVersion + "\n\n" + programURL);
        aboutForm.addCommand(cmdBack);
        aboutForm.setCommandListener(this);

        Display.getDisplay(this).setCurrent(aboutForm);
    }

    /**
     * Rebuilds the whole search form from the current SearchClass results; row i is labeled with
     * element i's visible name. Null results give an empty choice group.
     */
    private void showSearch() {
        String[] searchResults;

        Vector searchVector = SearchClass.GetSearchResults();
        if (searchVector != null) {
            searchResults = new String[searchVector.size()];
            for (int i = 0; i < searchVector.size(); ++i) {
                searchResults[i] = ((VideoClass) searchVector.elementAt(i)).GetVisibleName();
            }
        } else {
            searchResults = new String[0];
        }
        searchField = new TextField("YouTube Поиск", lastSearchQuery, 128, TextField.ANY);
        searchResultsGroup = new ChoiceGroup("Результаты поиска", ChoiceGroup.EXCLUSIVE, searchResults, null);
        searchResultsGroup.setFitPolicy(Choice.TEXT_WRAP_ON);

        searchForm = new Form("YouTube Поиск");
        searchForm.append(searchField);
        searchForm.append(searchResultsGroup);
        searchForm.addCommand(cmdSearch);
        searchForm.addCommand(cmdDownload);
        searchForm.addCommand(cmdDownloadScreen);
        searchForm.addCommand(cmdSettings);
        searchForm.addCommand(cmdAbout);
        searchForm.addCommand(cmdExit);
        searchForm.setCommandListener(this);

        Display.getDisplay(this).setCurrent(searchForm);
    }

    /**
     * Takes the instance lock so the list and downloadIds are replaced together. It is reentrant
     * when called from commandAction. A storage failure shows an error alert instead of the list.
     */
    private void showDownloads() {
        synchronized (this) {
            try {
                String[] copies;
                Vector copiesVector = DownloadStorageClass.GetListOfCopiesSortedByState();
                this.downloadIds = new int[copiesVector.size()];
                copies = new String[copiesVector.size()];
                for (int i = 0; i < copiesVector.size(); ++i) {
                    this.downloadIds[i] = ((DownloadClass) copiesVector.elementAt(i)).GetId();
                    copies[i] = ((DownloadClass) copiesVector.elementAt(i)).GetVisibleName();
                }
                // IMPLICIT list: the delete, settings and other commands act on the highlighted
                // row.
                downloadList = new List("YouTube Загрузки", List.IMPLICIT, copies, null);
                downloadList.setFitPolicy(Choice.TEXT_WRAP_ON);
                downloadList.addCommand(cmdDelete);
                downloadList.addCommand(cmdSearchScreen);
                downloadList.addCommand(cmdSettings);
                downloadList.addCommand(cmdAbout);
                downloadList.addCommand(cmdExit);
                downloadList.setCommandListener(this);
                Display.getDisplay(this).setCurrent(downloadList);
            } catch (Exception E) {
                showError(E.toString());
            }
        }
    }

    /**
     * Selects the root that equals the stored destination disk, falling back to index 0. With no
     * roots, the group has no selection, so Save reports that no disk is selected. The folder
     * field accepts at most 64 characters.
     */
    private void showSettings() {
        Vector filesystemRoots;
        String[] rootsList;
        int selectedRoot = 0;

        filesystemRoots = UtilClass.GetFileSystemRoots();
        rootsList = new String[filesystemRoots.size()];
        for (int i = 0; i < filesystemRoots.size(); ++i) {
            rootsList[i] = (String) filesystemRoots.elementAt(i);
            if (SettingStorageClass.GetDestinationDisk().equals(filesystemRoots.elementAt(i))) {
                selectedRoot = i;
            }
        }
        diskGroup = new ChoiceGroup("Путевой диск", ChoiceGroup.POPUP, rootsList, null);
        pathField = new TextField("Путевая папка", SettingStorageClass.GetDestinationDir(), 64, TextField.ANY);
        if (diskGroup.size() != 0) {
            diskGroup.setSelectedIndex(selectedRoot, true);
        }
        settingsForm = new Form("Настройки");
        settingsForm.append(diskGroup);
        settingsForm.append(pathField);
        settingsForm.addCommand(cmdSave);
        settingsForm.addCommand(cmdBack);
        settingsForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(settingsForm);
    }

    /**
     * The alert never times out and offers only Exit, so after a failed initialization the user
     * can only leave.
     */
    private void showInitError(String errormsg) {
        initErrorAlert = new Alert("Ошибка инициализации программы", errormsg, null, AlertType.ALARM);
        initErrorAlert.setTimeout(Alert.FOREVER);
        initErrorAlert.addCommand(cmdExit);
        initErrorAlert.setCommandListener(this);
        Display.getDisplay(this).setCurrent(initErrorAlert);
    }

    /**
     * After the user dismisses the alert, the display goes back to whichever screen was current
     * when the error occurred.
     */
    private void showError(String errormsg) {
        Alert errorAlert = new Alert("Ошибка", errormsg, null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(errorAlert, Display.getDisplay(this).getCurrent());
    }

    /**
     * Static entry points like this let other classes given the MIDlet reach its private state.
     */
    static boolean isDestroyRequested(YourTube theMidlet) {
        return theMidlet.isDestroyRequested();
    }

    /**
     * Updates the existing List in place instead of replacing it, so the shown screen object stays
     * the same. The selection follows the download id: if row 2 held id 7 and id 7 is now first,
     * row 0 is selected. If the id is gone, row 0 is selected. Skipped while the list does not
     * exist yet or a delete is pending, and any exception is swallowed.
     */
    static void refreshDownloadList(YourTube theMidlet) {
        synchronized (theMidlet) {
            if (theMidlet.downloadList != null && !theMidlet.isStopRequested()) {
                try {
                    int selectedCopyIndex = 0;
                    int selectedCopyId = 0;

                    if (theMidlet.downloadList.getSelectedIndex() != -1) {
                        selectedCopyId = theMidlet.downloadIds[theMidlet.downloadList.getSelectedIndex()];
                    }
                    Vector copiesVector = DownloadStorageClass.GetListOfCopiesSortedByState();
                    theMidlet.downloadIds = new int[copiesVector.size()];
                    for (int i = 0; i < copiesVector.size(); ++i) {
                        if (selectedCopyId == ((DownloadClass) copiesVector.elementAt(i)).GetId()) {
                            selectedCopyIndex = i;
                        }
                        theMidlet.downloadIds[i] = ((DownloadClass) copiesVector.elementAt(i)).GetId();
                        // Existing rows are relabeled and missing ones appended, so row i always
                        // matches downloadIds[i].
                        if (i < theMidlet.downloadList.size()) {
                            theMidlet.downloadList.set(i, ((DownloadClass) copiesVector.elementAt(i)).GetVisibleName(), null);
                        } else {
                            theMidlet.downloadList.append(((DownloadClass) copiesVector.elementAt(i)).GetVisibleName(), null);
                        }
                    }

                    // remove surplus entries from the end so indices stay valid
                    for (int i = theMidlet.downloadList.size() - 1; i >= copiesVector.size(); --i) {
                        theMidlet.downloadList.delete(i);
                    }
                    // setSelectedIndex would fail on an empty list, hence the size check.
                    if (theMidlet.downloadList.size() != 0) {
                        theMidlet.downloadList.setSelectedIndex(selectedCopyIndex, true);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces the current screen and never times out. It stays until something else calls
     * setCurrent, because commandAction ignores its commands.
     */
    static void showProgressAlert(YourTube theMidlet, String alertText) {
        theMidlet.progressAlert = new Alert("Операция в прогрессе", alertText, null, AlertType.INFO);
        theMidlet.progressAlert.setTimeout(Alert.FOREVER);
        theMidlet.progressAlert.addCommand(cmdRefresh);
        theMidlet.progressAlert.setCommandListener(theMidlet);
        Display.getDisplay(theMidlet).setCurrent(theMidlet.progressAlert);
    }

    static void showSearch(YourTube theMidlet) {
        theMidlet.showSearch();
    }

    static Form getSearchForm(YourTube theMidlet) {
        return theMidlet.searchForm;
    }

    /**
     * After the user dismisses the alert, the display moves to returnDisp. The locals are final so
     * the Runnable can use them.
     */
    static void showErrorAlert(YourTube theMidlet, String errormsg, final Displayable returnDisp) {
        final Alert errorAlert = new Alert("Ошибка", errormsg, null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        final Display display = Display.getDisplay(theMidlet);
        //after the screens already set, e.g. the progress alert, else that one covers the error
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(errorAlert, returnDisp);
            }
        });
    }
}
