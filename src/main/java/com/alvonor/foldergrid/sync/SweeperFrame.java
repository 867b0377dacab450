/*
 * Provides a Swing window and system-tray menu through which a user signs in to a remote sync
 * account, picks remote folders and a local root folder, and starts or stops periodic
 * synchronization sweeps run by Client. The constructor builds the form from a shared Preferences
 * node. Listener handlers write edits back into that node and call Client.persistPreferences.
 * initialize must run after construction: it checks for a newer release, may sign in
 * automatically, and builds the tray menu and window icons. Status text reaches the activity area
 * only through updateStatusAsync, which queues work on the event dispatch thread. startSweeper
 * hands this frame to Client.startSweeper, and the public publish, update and display methods take
 * reports back.
 */
package com.alvonor.foldergrid.sync;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The frame implements EventListener so that startSweeper can pass the frame itself to
 * Client.startSweeper. Window visibility, tray icon images and the sign-in form state are all
 * driven from instance methods here.
 */
public class SweeperFrame extends javax.swing.JFrame implements EventListener {

    /**
     * log4j logger for this class. Debug output is guarded by isDebugEnabled, and the
     * verbose-logging checkbox handlers can change the effective level at runtime.
     */
    Logger logger = Logger.getLogger(SweeperFrame.class);
    /**
     * The Preferences node shared with Client. initComponents reads it to fill every field. Each
     * settings handler writes into it and then calls Client.persistPreferences, so an edit only
     * becomes durable once that call is made.
     */
    private Preferences prefs;
    /**
     * The tray menu entry that shows or hides the window. The setVisible override and
     * formWindowClosing keep its label in step with the window: "Hide" while shown, "Show" while
     * hidden.
     */
    final MenuItem showItem = new MenuItem("Hide");
    /**
     * Normal tray and dock image. It stays null until initialize loads it, so setDefaultTrayIcon
     * and the icon setup depend on initialize having run.
     */
    Image trayLogo = null;
    /**
     * Tray image used by setIssueTrayIcon (via displayIssue). Like trayLogo, it is loaded only in
     * initialize.
     */
    Image trayLogoIssue = null;

    /**
     * Trims leading and trailing whitespace from the password field. It writes the value back only
     * when trimming changed it, for example "  pw  " becomes "pw", so an unchanged field is not
     * rewritten.
     */
    private void cleanupPassword() {
        String original = passwordField.getText();
        if (original != null) {
            original = original.trim();
            if (!original.equals(passwordField.getText())) {
                passwordField.setText(original);
            }
        }
    }
    
    /**
     * Trims the email field in the same way as cleanupPassword, writing back only when the trimmed
     * text differs, for example " a@b " becomes "a@b".
     */
    private void cleanupEmail() {
        String original = emailField.getText();
        if (original != null) {
            original = original.trim();
            if (!original.equals(emailField.getText())) {
                emailField.setText(original);
            }
        }
    }

    private void cleanupDomain() {
            // remove user included http:// references
            String value = domainField.getText();
            if (value.startsWith("http://")) {
                value = value.substring("http://".length());
            }
            if (value.startsWith("https://")) {
                value = value.substring("https://".length());
            }
            // The suffix is removed after the scheme, so input that has both a scheme and the
            // suffix loses both in one pass.
            if (value.endsWith(".sync-service.example")) {
                value = value.substring(0, value.length() - ".sync-service.example".length());
            }
            if (!domainField.getText().equals(value)) {
                domainField.setText(value);
            }    
    }

    /**
     * Shows the window, then a modal About dialog with the running version. When latestVersion is
     * non-null and differs from the running version, the dialog also holds a link-styled button
     * that opens the installer download for this operating system. Any exception raised while
     * building the dialog, such as a URI syntax error, is reported as a warning dialog instead.
     */
    private void showAboutBox(String latestVersion) {
        try {
            setVisible(true);
            
            String fsyncUrl = "https://cdn.vendor.example/dist/foldersync-1.1.jar";
            // The download target is chosen from the os.name property, lower-cased. Names starting
            // with "windows" get the installer executable, names starting with "mac" or "darwin"
            // get the zipped package, and anything else keeps the jar.
            String osname = System.getProperty("os.name", "generic").toLowerCase();
            if (osname.startsWith("windows")) {
                fsyncUrl = "https://cdn.vendor.example/dist/FolderSync_Setup.exe";
            } else if (osname.startsWith("mac") || osname.startsWith("darwin")) {
                fsyncUrl = "https://cdn.vendor.example/dist/FolderSync.pkg.zip";
            }
            
            // The URI is final because the local DownloadLatestAction class captures it for the
            // click handler.
            final URI uri = new URI(fsyncUrl);
            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            
            panel.add(new JLabel("FolderSync v" + Client.getApplicationVersion()));
            
            // This is an exact string comparison. initialize passes only the major version, such
            // as "2.3", so for a running "2.3.1" the button would appear. initialize only calls
            // this method when the running version does not start with the major version, though,
            // so that case does not arise from there.
            if (latestVersion != null && !Client.getApplicationVersion().equals(latestVersion)) {
                JButton button = new JButton();
                button.setText("<html>A more recent version of FolderSync is available.<br>Please <FONT color=\"#000099\"><U>click here to download the latest version " + latestVersion + "</U></FONT> now.</html>");
                button.setHorizontalAlignment(SwingConstants.LEFT);
                button.setBorderPainted(false);
                button.setOpaque(false);
                button.setBackground(Color.WHITE);
                button.setToolTipText(uri.toString());
                // Click handler for the download button. It opens the URI in the desktop browser,
                // then signs out and disposes the frame only if signout succeeds. If browse throws
                // IOException, an error dialog is shown and the application keeps running.
                class DownloadLatestAction implements java.awt.event.ActionListener {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        try {
                            Desktop.getDesktop().browse(uri);
                            // signout returns false, after showing its own dialog, when
                            // Client.deauthenticate refuses. The frame then stays open.
                            if (signout()) {
                                dispose();
                            }
                        } catch (IOException e1) {
                            JOptionPane.showMessageDialog(SweeperFrame.this, "Unable to download latest version of FolderSync. Please try again later.", "Website Inaccessible", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                button.addActionListener(new DownloadLatestAction());
                
                panel.add(button);
            }
                    
            
            // The dialog is modal, so this call blocks the caller (initialize, the About menu item
            // or the Apple About handler) until the user closes it.
            JOptionPane.showMessageDialog(this, panel, "About FolderSync", JOptionPane.PLAIN_MESSAGE);
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(this, "We were unable to determine if you are running the latest version of FolderSync. Please try again later.", "Website Inaccessible", JOptionPane.WARNING_MESSAGE);
        }

    }

    /**
     * Stores the preferences before initComponents, because initComponents reads them to fill the
     * fields, check boxes and folder list. Network checks, auto sign-in and tray setup are left
     * for initialize.
     */
    SweeperFrame(Preferences preferences) {
        prefs = preferences;
        initComponents();
    }

    /**
     * Completes startup: version check, startup status lines, optional automatic sign-in, then
     * tray menu and platform icon setup. It is meant to run once after construction, since every
     * call adds another tray icon and another set of menu listeners.
     */
    public void initialize() {
        String latestVersion = Client.fetchLatestVersion();
        String latestMajorVersion = null;
        if (latestVersion != null) {
            // The major version is the text before the second dot. For "2.3.7", firstDot is 1,
            // secondDot is 3, and the result is "2.3". For "2.3", secondDot is -1, so the whole
            // string is kept. For "2", both searches return -1 and the whole string is kept.
            int firstDot = latestVersion.indexOf(".");
            int secondDot = latestVersion.indexOf(".", firstDot + 1);
            latestMajorVersion = latestVersion.substring(0, secondDot < 0 ? latestVersion.length() : secondDot);
            if (logger.isDebugEnabled()) {
                logger.debug("Fetched latest major version as " + latestMajorVersion);
            }
        }
        // A prefix test. A running "2.3.1" against major "2.3" shows no dialog, while a running
        // "2.2.9" opens the About box with its download button.
        if (latestMajorVersion != null && !Client.getApplicationVersion().startsWith(latestMajorVersion)) {
            showAboutBox(latestMajorVersion);
        }
        // Each status line is queued on the event dispatch thread and prepended to the activity
        // area, so the last of these four appears at the top.
        updateStatusAsync("FolderSync v" + Client.getApplicationVersion() + " copyright Example Software");
        updateStatusAsync(Runtime.getRuntime().availableProcessors() + " CPUs available for processing.");
        updateStatusAsync("System errors logged to " + new File(System.getProperty("java.io.tmpdir"), "fgsync.log"));
        updateStatusAsync(Client.SOCKET_BUFFER_SIZE + " byte buffers available for network I/O");
        // Automatic sign-in uses only the stored credentials (Client.authenticate(prefs)). The
        // form is disabled first so it cannot be edited while authenticating. An
        // AuthenticationException reports its message and leaves authResult false, which
        // re-enables the form.
        if (prefs.getBoolean("fg.autostart", false)) {
            disableSignInForm();
            boolean authResult = false;
            try {
                authResult = Client.authenticate(prefs);
            } catch (AuthenticationException ae) {
                updateStatusAsync(ae.getMessage());
            }
            if (authResult) {
                updateStatusAsync("Automatic sign-in successful.");
                startStopSyncButton.setVisible(true);
                startStopSyncButton.setEnabled(true);
                addRemoteFolderButton.setEnabled(true);
                // On automatic sign-in the sweeper starts with no initial delay, and the
                // Credentials tab is selected so the status log is visible.
                startSweeper();
                tabbedPanel.setSelectedComponent(credentialsPane);
            } else {
                updateStatusAsync("Unable to automatically sign-in. Check saved credentials and sign-in manually.");
                enableSignInForm();
            }
        }

        trayLogo = Toolkit.getDefaultToolkit().getImage(Client.class.getClassLoader().getResource("logo_sync.gif"));
        trayLogoIssue = Toolkit.getDefaultToolkit().getImage(Client.class.getClassLoader().getResource("logo_sync_issue.gif"));
        // Removes any AWT menu bar, which leaves the tray popup as the only menu this method sets
        // up.
        setMenuBar(null);

        // The popup holds show/hide, a separator, account, help and about, another separator, then
        // quit. The same popup is attached to the tray icon below.
        PopupMenu popup = new PopupMenu();

        showItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                toggleVisible();
            }
        });

        MenuItem accountItem = new MenuItem("Account");
        accountItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    // Opens Client.PORTAL_HOST in the desktop browser. Any failure, including a
                    // malformed URI, first shows the window so the warning dialog has a visible
                    // parent.
                    Desktop.getDesktop().browse(new URI(Client.PORTAL_HOST));
                } catch (Exception e1) {
                    setVisible(true);
                    JOptionPane.showMessageDialog(SweeperFrame.this, "We were unable to open your appliance portal to access your account.", "Website Inaccessible", JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        MenuItem helpItem = new MenuItem("Help");
        helpItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI("http://help.sync-service.example/"));
                } catch (Exception e1) {
                    setVisible(true);
                    JOptionPane.showMessageDialog(SweeperFrame.this, "We were unable to open the FolderGrid website to access online help.", "Website Inaccessible", JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        MenuItem aboutItem = new MenuItem("About");
        aboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Fetches the latest version again on every click rather than reusing the value
                // read in initialize. The About box then compares against the full version string,
                // not only the major version.
                String latestVersion = Client.fetchLatestVersion();
                showAboutBox(latestVersion);
            }
        });

        MenuItem quitItem = new MenuItem("Stop & Quit");
        quitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The window is shown before the confirmation so the dialog sits over a visible
                // frame. Only a Yes answer followed by a successful signout disposes the frame.
                setVisible(true);
                int choice = JOptionPane.showConfirmDialog(SweeperFrame.this, "You are about to stop and quit this application.\nIf you click 'Yes' this program will exit and your local files\nwill not continue to be synchronized with your FolderGrid account.\nDo you wish to stop and exit now?", "Stop Local File Sync?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    if (signout()) {
                        dispose();
                    }
                }
            }
        });

        popup.add(showItem);
        popup.addSeparator();
        popup.add(accountItem);
        popup.add(helpItem);
        popup.add(aboutItem);
        popup.addSeparator();
        popup.add(quitItem);

        // The tray icon is added only where the platform supports a system tray. If adding it
        // fails with AWTException, the error is logged and startup continues without a tray icon.
        if (SystemTray.isSupported()) {
            // get the SystemTray instance
            SystemTray tray = SystemTray.getSystemTray();

            // create a TrayIcon
            TrayIcon trayIcon = new TrayIcon(trayLogo, "FolderSync", popup);
            // Auto-sizing scales trayLogo to whatever icon size the platform's tray uses.
            trayIcon.setImageAutoSize(true);

            // add the tray image
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                logger.error("TrayIcon could not be added.", e);
            }
        }

        // On macOS, the Apple extension API sets the dock icon and disables sudden termination, so
        // quitting goes through the quit handler. That handler signs out and disposes, or cancels
        // the quit when signout is refused.
        if (InlineEditor.isMac()) {
            Application macApp = Application.getApplication();
            macApp.setDockIconImage(trayLogo);
            macApp.disableSuddenTermination();
            macApp.setQuitHandler(new QuitHandler() {

                public void handleQuitRequestWith(AppEvent.QuitEvent quitEvent, QuitResponse response) {
                    if (signout()) {
                        dispose();
                    } else {
                        response.cancelQuit();
                    }
                }
            });
            macApp.setAboutHandler(new AboutHandler() {

                public void handleAbout(AppEvent.AboutEvent aboutEvent) {
                    // Uses the full latestVersion captured from the start of initialize. Unlike
                    // the tray About item, it is not fetched again on each request.
                    showAboutBox(latestVersion);
                }
            });
        } else {
            // use reflection to set multiple icons (not supported on mac)
            List<Image> images = new ArrayList<Image>();
            images.add(Toolkit.getDefaultToolkit().getImage(Client.class.getClassLoader().getResource("logo_sync_32.gif")));
            images.add(Toolkit.getDefaultToolkit().getImage(Client.class.getClassLoader().getResource("logo_sync_16.gif")));
            images.add(trayLogo);

            // Window.setIconImages is looked up and called through reflection. Any exception, such
            // as the method being absent, falls back to setting the single 32-pixel image.
            try {
                Class[] types = new Class[]{List.class};
                Method method = Class.forName("java.awt.Window").getDeclaredMethod("setIconImages", types);
                Object[] parameters = new Object[]{images};
                method.invoke(this, parameters);
            } catch (Exception e) {
                setIconImage(images.get(0));
            }
        }
    }

    /**
     * Resets every tray icon added by this application to the normal image. Where no system tray
     * is supported it does nothing.
     */
    public void setDefaultTrayIcon() {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            for (TrayIcon t : tray.getTrayIcons()) {
                t.setImage(trayLogo);
            }
        }
    }

    /**
     * Switches every tray icon of this application to the issue image. It is the counterpart of
     * setDefaultTrayIcon and is reached through displayIssue.
     */
    public void setIssueTrayIcon() {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            for (TrayIcon t : tray.getTrayIcons()) {
                t.setImage(trayLogoIssue);
            }
        }
    }

    /**
     * Every show or hide path goes through this override, including toggleVisible, the publish
     * methods and dispose, so the tray item label always names the opposite action.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) {
            showItem.setLabel("Hide");
        } else {
            showItem.setLabel("Show");
        }
    }

    /**
     * Called from the tray show/hide item. It flips visibility through the overriding setVisible
     * so the menu label follows.
     */
    protected void toggleVisible() {
        if (isVisible()) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    /**
     * Builds a new DefaultListModel from the names (map keys) returned by
     * Client.getRemoteFoldersToSync, in the map's iteration order. A BackingStoreException is
     * logged at info level and yields an empty model. Callers use getSize to decide whether
     * synchronization can be offered, and delRemoteFolderButtonActionPerformed relies on the
     * returned model being a DefaultListModel.
     */
    private javax.swing.ListModel getRemoteFoldersToSync() {
        DefaultListModel listModel = new DefaultListModel();
        try {
            Map<String, String> remoteFolderMap = Client.getRemoteFoldersToSync(prefs);
            for (String name : remoteFolderMap.keySet()) {
                listModel.addElement(name);
            }
        } catch (BackingStoreException ex) {
            logger.info("Unable to restore remote folder listing (if any existed).", ex);
        }
        return listModel;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created before any of them is configured, because the layout code
        // below refers to every one of them.
        jDialog1 = new javax.swing.JDialog();
        jLabel1 = new javax.swing.JLabel();
        tabbedPanel = new javax.swing.JTabbedPane();
        credentialsPane = new javax.swing.JPanel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        domainField = new javax.swing.JTextField();
        passwordField = new javax.swing.JPasswordField();
        emailField = new javax.swing.JTextField();
        signinButton = new javax.swing.JButton();
        startStopSyncButton = new javax.swing.JToggleButton();
        jPanel2 = new javax.swing.JPanel();
        activityScroll = new javax.swing.JScrollPane();
        activityArea = new javax.swing.JTextArea();
        savePasswordBox = new javax.swing.JCheckBox();
        fileProgress = new javax.swing.JProgressBar();
        jLabel16 = new javax.swing.JLabel();
        jLabel17 = new javax.swing.JLabel();
        applianceURLField = new javax.swing.JTextField();
        preferencesPane = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        addRemoteFolderButton = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        delRemoteFolderButton = new javax.swing.JButton();
        autoSignin = new javax.swing.JCheckBox();
        sweepPeriodSpinner = new javax.swing.JSpinner();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane4 = new javax.swing.JScrollPane();
        remoteFolderList = new javax.swing.JList();
        localFolderLabel = new javax.swing.JLabel();
        changeLocalFolderButton = new javax.swing.JButton();
        enableFileWatcher = new javax.swing.JCheckBox();
        advancedPane = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        proxyHost = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        proxyPort = new javax.swing.JTextField();
        proxyUser = new javax.swing.JTextField();
        proxyPass = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        ignorePatternArea = new javax.swing.JTextArea();
        jLabel15 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        verboseLogging = new javax.swing.JCheckBox();
        openLogButton = new javax.swing.JButton();
        saveLogButton = new javax.swing.JButton();

        org.jdesktop.layout.GroupLayout jDialog1Layout = new org.jdesktop.layout.GroupLayout(jDialog1.getContentPane());
        jDialog1.getContentPane().setLayout(jDialog1Layout);
        jDialog1Layout.setHorizontalGroup(
            jDialog1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
        );
        jDialog1Layout.setVerticalGroup(
            jDialog1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 300, Short.MAX_VALUE)
        );

        // Closing the window only hides it (the JFrame default close operation is unchanged). The
        // window listener then relabels the tray item, and the application keeps running in the
        // tray.
        setTitle("FolderSync v" + Client.getApplicationVersion());
        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Lucida Grande", 0, 24));
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/footer_logo.gif")));
        jLabel1.setText("FolderGrid");

        tabbedPanel.setBackground(new java.awt.Color(255, 255, 255));
        tabbedPanel.setToolTipText("");

        jLabel9.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel9.setText("Domain");
        jLabel9.setToolTipText("Enter the domain of your account");

        jLabel10.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel10.setText("Email");
        jLabel10.setToolTipText("Enter your email address");

        jLabel11.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel11.setText("Password");
        jLabel11.setToolTipText("Enter your password");

        domainField.setText(prefs.get("fg.domain", ""));
        domainField.setName("domainField");
        // A PropertyChangeListener on a text field runs when one of the field's bound properties
        // changes, not on each keystroke. For example, the setEnabled calls in enableSignInForm
        // and disableSignInForm trigger cleanupDomain.
        domainField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                domainFieldPropertyChange(evt);
            }
        });

        // The field starts with the password restored by Client.getPersistedPassword, and the same
        // call decides below whether "Save Password" starts checked.
        passwordField.setText(Client.getPersistedPassword(prefs));
        passwordField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                passwordFieldPropertyChange(evt);
            }
        });

        emailField.setText(prefs.get("fg.user", ""));
        emailField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                emailFieldPropertyChange(evt);
            }
        });

        signinButton.setText("Sign In");
        signinButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signinButtonActionPerformed(evt);
            }
        });

        startStopSyncButton.setText("Start Synchronization");
        startStopSyncButton.setToolTipText("Click to begin synchronizing the listed Remote Folders to the chosen Local Folder.");
        // The start button is enabled at launch only when prefs already list at least one remote
        // folder. Each getRemoteFoldersToSync call builds its own model.
        startStopSyncButton.setEnabled(getRemoteFoldersToSync().getSize() > 0);
        startStopSyncButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startStopSyncButtonActionPerformed(evt);
            }
        });

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Status"));

        activityScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The activity log is read-only. updateStatus is its only writer after this initial header
        // line.
        activityArea.setEditable(false);
        activityArea.setColumns(20);
        activityArea.setRows(5);
        activityArea.setText("FolderSync Activity Log:");
        activityScroll.setViewportView(activityArea);

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 746, Short.MAX_VALUE)
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .add(activityScroll, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 734, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 193, Short.MAX_VALUE)
            .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .add(activityScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
            .addContainerGap()))
        );

        // "Save Password" starts checked exactly when a persisted password exists. Sign-in then
        // either stores the password or removes "fg.password".
        savePasswordBox.setSelected(Client.getPersistedPassword(prefs) != null);
        savePasswordBox.setText("Save Password");
        savePasswordBox.setToolTipText("<html>If checked your password will be saved to your local disk in a manner difficult, but not impossible to reverse.<br>\nWe recommend using whole disk encryption before enabling this feature.</html>");

        // publishUploadProgress replaces this tooltip with the current percentage.
        fileProgress.setToolTipText("0% Complete");

        jLabel16.setText("File Transfer Progress Indicator:");
        jLabel16.setToolTipText("Transfer Progress Indicator");

        jLabel17.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel17.setText("Appliance URL");
        jLabel17.setToolTipText("Enter the full URL to your FolderGrid Appliance");

        // The appliance URL is stored under "fg.applianceURL", is normalized by
        // applianceURLFieldPropertyChange, and is written to prefs again before each sign-in.
        applianceURLField.setText(prefs.get("fg.applianceURL", ""));
        applianceURLField.setName("domainField");
        applianceURLField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                applianceURLFieldPropertyChange(evt);
            }
        });

        org.jdesktop.layout.GroupLayout credentialsPaneLayout = new org.jdesktop.layout.GroupLayout(credentialsPane);
        credentialsPane.setLayout(credentialsPaneLayout);
        // GroupLayout requires every component to appear in both the horizontal and the vertical
        // group. A component added to one group without the other fails when the panel is laid
        // out.
        credentialsPaneLayout.setHorizontalGroup(
            credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(credentialsPaneLayout.createSequentialGroup()
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(credentialsPaneLayout.createSequentialGroup()
            .add(26, 26, 26)
            .add(jLabel16, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 204, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(fileProgress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 480, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            ).add(0, 0, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, credentialsPaneLayout.createSequentialGroup()
            .addContainerGap()
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
            .add(credentialsPaneLayout.createSequentialGroup()
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(credentialsPaneLayout.createSequentialGroup()
            .add(savePasswordBox)
            .add(0, 0, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, signinButton))
            .add(18, 18, 18)
            .add(startStopSyncButton))
            .add(credentialsPaneLayout.createSequentialGroup()
            .add(jLabel17)
            .add(18, 18, 18)
            .add(applianceURLField)
            .add(69, 69, 69))
            .add(org.jdesktop.layout.GroupLayout.LEADING, credentialsPaneLayout.createSequentialGroup()
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jLabel10)
            .add(jLabel11)
            .add(jLabel9))
            .add(60, 60, 60)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
            .add(org.jdesktop.layout.GroupLayout.LEADING, emailField)
            .add(org.jdesktop.layout.GroupLayout.LEADING, domainField)
            .add(passwordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 238, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 197, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            )
            .add(18, 18, 18))
        );
        credentialsPaneLayout.setVerticalGroup(
            credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(credentialsPaneLayout.createSequentialGroup()
            .add(22, 22, 22)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(jLabel17)
            .add(applianceURLField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(5, 5, 5)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(jLabel9)
            .add(domainField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(jLabel10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(emailField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(jLabel11)
            .add(passwordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(savePasswordBox)
            .add(1, 1, 1)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(signinButton)
            .add(startStopSyncButton))
            .add(27, 27, 27)
            .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(18, 18, 18)
            .add(credentialsPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
            .add(jLabel16, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(fileProgress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addContainerGap())
        );

        // Tabs are added in the order Credentials, Preferences, Advanced. The sign-in and
        // add-folder paths reselect credentialsPane so status messages are visible.
        tabbedPanel.addTab("Credentials", credentialsPane);

        // Disabling a JPanel does not disable its child components, so the preference controls on
        // this tab remain interactive.
        preferencesPane.setEnabled(false);

        jLabel6.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel6.setText("Remote Folders");
        jLabel6.setToolTipText("");

        addRemoteFolderButton.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        addRemoteFolderButton.setText("+");
        addRemoteFolderButton.setToolTipText("Add a new remote folder and begin syncing it. You must Sign-In before adding a remote folder.");
        // The add-folder button starts disabled. A successful manual or automatic sign-in enables
        // it, and signout or a failed sign-in disables it again.
        addRemoteFolderButton.setEnabled(false);
        addRemoteFolderButton.setPreferredSize(new java.awt.Dimension(45, 29));
        addRemoteFolderButton.setSize(new java.awt.Dimension(45, 29));
        addRemoteFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addRemoteFolderButtonActionPerformed(evt);
            }
        });

        jLabel7.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel7.setText("Local Folder");
        jLabel7.setToolTipText("");

        delRemoteFolderButton.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        delRemoteFolderButton.setText("-");
        delRemoteFolderButton.setToolTipText("Remove selected remote folder and stop syncing it");
        // The remove button starts disabled. A list selection event enables it, and each removal
        // attempt disables it again.
        delRemoteFolderButton.setEnabled(false);
        delRemoteFolderButton.setPreferredSize(new java.awt.Dimension(45, 29));
        delRemoteFolderButton.setSize(new java.awt.Dimension(45, 29));
        delRemoteFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                delRemoteFolderButtonActionPerformed(evt);
            }
        });

        // Reflects the "fg.autostart" flag that initialize reads to decide whether to sign in
        // automatically.
        autoSignin.setSelected(prefs.getBoolean("fg.autostart", false));
        autoSignin.setText("Automatically Sign In and Start at Launch");
        autoSignin.setToolTipText("Automatically start FolderSync and begin synchronizing files.");
        autoSignin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoSigninActionPerformed(evt);
            }
        });

        // The spinner model starts at 5 minutes, allows 0 to 240, and steps by 1. The stored
        // "sweep.period" value is applied before any listener is attached, so loading it neither
        // persists nor restarts the scheduler.
        sweepPeriodSpinner.setModel(new javax.swing.SpinnerNumberModel(5, 0, 240, 1));
        sweepPeriodSpinner.setToolTipText("Frequency of synchronization sweep in minutes. If a sweep does not complete in a period, the next sweep is simply delayed.");
        sweepPeriodSpinner.setValue(prefs.getInt("sweep.period", 5));
        // Both the change listener and the property change listener end in
        // sweepPeriodSpinnerPropertyChange. That handler compares against the stored value, so
        // once the new period is written, a repeated call for the same value does nothing.
        sweepPeriodSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                sweepPeriodSpinnerStateChanged(evt);
            }
        });
        sweepPeriodSpinner.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                sweepPeriodSpinnerPropertyChange(evt);
            }
        });

        jLabel2.setText("Minutes between checks for changes by other users. (5 minutes is the recommended default.)");
        jLabel2.setToolTipText("Frequency of synchronization sweep in minutes. If a sweep does not complete in a period, the next sweep is simply delayed.");

        jScrollPane4.setMaximumSize(new java.awt.Dimension(39, 136));

        // Only one contiguous run of rows can be selected, and the remove handler reads only the
        // first selected value and index.
        remoteFolderList.setModel(getRemoteFoldersToSync());
        remoteFolderList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        remoteFolderList.setToolTipText("Select a folder and click \"-\" to remove it or click \"+\" to add a new one.");
        remoteFolderList.setMaximumSize(null);
        remoteFolderList.setPreferredSize(null);
        remoteFolderList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                remoteFolderListValueChanged(evt);
            }
        });
        jScrollPane4.setViewportView(remoteFolderList);

        // Shows the local root folder that Client resolves from prefs.
        // refreshDomainSpecificControls updates it after a domain change.
        localFolderLabel.setText(Client.getLocalRootFolder(prefs));
        localFolderLabel.setToolTipText("");
        localFolderLabel.setMaximumSize(new java.awt.Dimension(415, 16));
        localFolderLabel.setMinimumSize(new java.awt.Dimension(415, 16));
        localFolderLabel.setPreferredSize(new java.awt.Dimension(415, 16));
        localFolderLabel.setSize(new java.awt.Dimension(415, 16));

        changeLocalFolderButton.setText("Change Local Folder");
        changeLocalFolderButton.setToolTipText("Click to change the local destination of the synced remote folders");
        changeLocalFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeLocalFolderButtonActionPerformed(evt);
            }
        });

        // The file watcher defaults to on when "fg.watchFiles" has never been stored.
        enableFileWatcher.setSelected(prefs.getBoolean("fg.watchFiles", true));
        enableFileWatcher.setToolTipText("");
        enableFileWatcher.setActionCommand("enableFileWatcher");
        enableFileWatcher.setLabel("Upload local modifications immediately when not checking for changes by other users.");
        enableFileWatcher.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableFileWatcherActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout preferencesPaneLayout = new org.jdesktop.layout.GroupLayout(preferencesPane);
        preferencesPane.setLayout(preferencesPaneLayout);
        preferencesPaneLayout.setHorizontalGroup(
            preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(14, 14, 14)
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, preferencesPaneLayout.createSequentialGroup()
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(sweepPeriodSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.LEADING, preferencesPaneLayout.createSequentialGroup()
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jLabel6)
            .add(jLabel7))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 561, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(localFolderLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 415, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(36, 36, 36)
            .add(delRemoteFolderButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(addRemoteFolderButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(18, 18, 18)
            .add(changeLocalFolderButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 157, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))))))
            .add(91, 91, 91))
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(enableFileWatcher)
            .add(autoSignin))
            .add(0, 0, Short.MAX_VALUE))))
        );
        preferencesPaneLayout.setVerticalGroup(
            preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(preferencesPaneLayout.createSequentialGroup()
            .add(14, 14, 14)
            .add(jLabel6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 40, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(preferencesPaneLayout.createSequentialGroup()
            .addContainerGap()
            .add(jScrollPane4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 75, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(addRemoteFolderButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(delRemoteFolderButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
            .add(18, 18, 18)
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(jLabel7, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 47, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(localFolderLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(changeLocalFolderButton))
            .add(18, 18, 18)
            .add(autoSignin)
            .add(18, 18, 18)
            .add(preferencesPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
            .add(sweepPeriodSpinner)
            .add(jLabel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(enableFileWatcher)
            .addContainerGap(195, Short.MAX_VALUE))
        );

        tabbedPanel.addTab("Preferences", preferencesPane);

        advancedPane.setEnabled(false);

        jLabel5.setText("Please only adjust these settings if you have a specific need and are familiar with the implications of your changes.");

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Secure Web Proxy Server (HTTPS)"));
        jPanel3.setName("Secure Web Proxy Server (HTTPS)");

        // The proxy fields load from and save to the "proxy.*" keys. Per the note label below, new
        // values take effect only after a restart.
        proxyHost.setText(prefs.get("proxy.host", ""));
        proxyHost.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyHostPropertyChange(evt);
            }
        });

        jLabel3.setText("Host");

        jLabel8.setText("Port");

        proxyPort.setText(prefs.get("proxy.port", ""));
        proxyPort.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyPortPropertyChange(evt);
            }
        });

        proxyUser.setText(prefs.get("proxy.user", ""));
        proxyUser.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyUserPropertyChange(evt);
            }
        });

        proxyPass.setText(prefs.get("proxy.pass", ""));
        proxyPass.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyPassPropertyChange(evt);
            }
        });

        jLabel13.setText("Username");

        jLabel14.setText("Password");

        jLabel4.setText("Note: Changes to Proxy settings require a restart to take effect.");

        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
            .add(35, 35, 35)
            .add(jLabel3)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(proxyHost, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 231, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jLabel8)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(proxyPort, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 65, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(jPanel3Layout.createSequentialGroup()
            .addContainerGap()
            .add(jLabel4)))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jLabel14)
            .add(jLabel13))
            .add(18, 18, 18)
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(proxyPass, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 145, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(proxyUser, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 145, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(41, 41, 41))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
            .addContainerGap()
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(proxyUser, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(jLabel13))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(proxyPass, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(jLabel14)
            .add(jLabel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(proxyHost, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(jLabel3)
            .add(jLabel8)
            .add(proxyPort, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel12.setFont(new java.awt.Font("Lucida Grande", 0, 18));
        jLabel12.setText("Ignore Patterns");
        jLabel12.setToolTipText("");

        ignorePatternArea.setColumns(20);
        ignorePatternArea.setRows(5);
        // Ignore patterns are stored as one colon-separated string and shown one per line. For
        // example, a stored "x:y" appears as "x" and "y" on separate lines, and
        // ignorePatternAreaPropertyChange converts back.
        ignorePatternArea.setText(StringUtils.replace(prefs.get("local.ignore.patterns", ""), ":", "\n"));
        ignorePatternArea.setToolTipText("Enter regular expression patterns for the local filenames you wish to exclude from synchronizations.");
        ignorePatternArea.setMaximumSize(new java.awt.Dimension(140, 80));
        ignorePatternArea.setPreferredSize(new java.awt.Dimension(140, 80));
        ignorePatternArea.setSize(new java.awt.Dimension(140, 80));
        ignorePatternArea.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                ignorePatternAreaPropertyChange(evt);
            }
        });
        jScrollPane3.setViewportView(ignorePatternArea);

        jLabel15.setText("FolderSync defaults for the settings below are ideal for most users.");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Diagnostics"));

        verboseLogging.setText("Enable Verbose Logging");
        // Two listeners are attached to this checkbox, so one click runs both
        // verboseLoggingItemStateChanged and verboseLoggingActionPerformed.
        verboseLogging.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                verboseLoggingItemStateChanged(evt);
            }
        });
        verboseLogging.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                verboseLoggingActionPerformed(evt);
            }
        });

        openLogButton.setText("Open Log");
        openLogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openLogButtonActionPerformed(evt);
            }
        });

        saveLogButton.setText("Export Log");
        saveLogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveLogButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
            .add(15, 15, 15)
            .add(verboseLogging)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(openLogButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(saveLogButton)
            .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
            .add(verboseLogging)
            .add(openLogButton)
            .add(saveLogButton))
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout advancedPaneLayout = new org.jdesktop.layout.GroupLayout(advancedPane);
        advancedPane.setLayout(advancedPaneLayout);
        advancedPaneLayout.setHorizontalGroup(
            advancedPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(advancedPaneLayout.createSequentialGroup()
            .add(18, 18, 18)
            .add(advancedPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(advancedPaneLayout.createSequentialGroup()
            .add(jLabel15)
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(advancedPaneLayout.createSequentialGroup()
            .add(advancedPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
            .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(org.jdesktop.layout.GroupLayout.LEADING, advancedPaneLayout.createSequentialGroup()
            .add(jLabel12)
            .add(32, 32, 32)
            .add(jScrollPane3))
            .add(org.jdesktop.layout.GroupLayout.LEADING, advancedPaneLayout.createSequentialGroup()
            .add(advancedPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
            .add(jLabel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jPanel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(0, 0, Short.MAX_VALUE)))
            .add(13, 13, 13))))
        );
        advancedPaneLayout.setVerticalGroup(
            advancedPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(advancedPaneLayout.createSequentialGroup()
            .add(jLabel15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(2, 2, 2)
            .add(jLabel5)
            .add(39, 39, 39)
            .add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(advancedPaneLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jLabel12, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 62, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(jScrollPane3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 62, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addContainerGap(171, Short.MAX_VALUE))
        );

        tabbedPanel.addTab("Advanced", advancedPane);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 249, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(530, 530, 530))
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(tabbedPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 777, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(jLabel1)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(tabbedPanel))
        );

        // pack sizes the frame to the preferred sizes computed by the layouts. The frame is not
        // resizable, so this is its final size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starts or stops sweeping depending on Client.schedulerIsStarted, not on the toggle button's
     * own selected state.
     */
    protected void startStopSyncButtonActionPerformed(ActionEvent evt) {
        toggleStartStopSweepState();
    }
    /**
     * Saves the auto sign-in choice immediately. It takes effect the next time initialize runs.
     */
    private void autoSigninActionPerformed(java.awt.event.ActionEvent evt) {
        prefs.putBoolean("fg.autostart", autoSignin.isSelected());
        Client.persistPreferences(prefs);
    }
    /**
     * The button's text is the sign-in state: "Sign Out" means an account is signed in and the
     * click signs out. Otherwise the form is locked, normalized, validated and submitted, and
     * every path ends by re-enabling the form or switching the button to "Sign Out".
     */
    private void signinButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (signinButton.getText().equals("Sign Out")) {
            signout();
        } else {
            disableSignInForm();

            // Cleanup runs before the fields are read, so the values sent are already trimmed and
            // the domain has lost any scheme and service suffix.
            cleanupDomain();
            cleanupEmail();
            cleanupPassword();
        
            String hostURL = applianceURLField.getText();
            String domain = domainField.getText();
            String email = emailField.getText();
            String password = passwordField.getText();

            try {
                // All four fields must be non-blank before values are trimmed and the appliance URL
                // is stored. The URL is written to prefs before authentication, because
                // authenticate reads it from prefs.
                if (StringUtils.isBlank(domain) || StringUtils.isBlank(email) || StringUtils.isBlank(password) || StringUtils.isBlank(hostURL)) {
                    updateStatusAsync("Please complete the form by entering a domain, email, and password. Then try to Sign In again.");
                    enableSignInForm();
                } else {
                    hostURL = hostURL.trim();
                    domain = domain.trim();
                    email = email.trim();
                    password = password.trim();
                    prefs.put("fg.applianceURL", hostURL);
                    if (Client.authenticate(prefs, domain, email, password)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Password verified");
                        }
                        // Domain-specific controls are refreshed only when the domain differs from
                        // the stored one. The folder list and the local root (stored under
                        // "local.root." plus the domain) both depend on it.
                        if (!domain.equals(prefs.get("fg.domain", null))) {
                            prefs.put("fg.domain", domain);
                            refreshDomainSpecificControls();
                        }
                        // The start button is enabled only if the signed-in domain already has
                        // remote folders. Otherwise the user must add one first, which enables it.
                        if (getRemoteFoldersToSync().getSize() > 0) {
                            updateStatusAsync("Password verified. Inline File Editing Enabled. Click 'Start Synchronization' to sync folders.");
                            startStopSyncButton.setEnabled(true);
                        } else {
                            updateStatusAsync("Password verified. Inline File Editing Enabled.");
                        }
                        addRemoteFolderButton.setEnabled(true);
                        // The email is stored only after successful authentication, so a failed
                        // attempt leaves the previous "fg.user" value unchanged.
                        prefs.put("fg.user", email);
                        // A failure to store the password shows a dialog but does not undo the
                        // sign-in. When the box is unchecked, any stored password is removed.
                        if (savePasswordBox.isSelected()) {
                            try {
                                Client.persistPassword(password, prefs);
                            } catch (Exception ex) {
                                java.util.logging.Logger.getLogger(SweeperFrame.class.getName()).log(Level.SEVERE, "Unable to encrypt and persist password.", ex);
                                JOptionPane.showMessageDialog(this, "Unable to securely store your password on this system. " + ex.getMessage(), "Unable to save password", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            prefs.remove("fg.password");
                        }
                        // Only the button changes to "Sign Out". The credential fields stay
                        // disabled from disableSignInForm while signed in.
                        enableSignOutForm();
                        // A single persist writes out the appliance URL, domain, user and password
                        // changes made above.
                        Client.persistPreferences(prefs);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Unable to authenticate user.");
                        }
                        // After a plain false from authenticate, sync and folder controls are
                        // disabled and the form is unlocked for another try.
                        startStopSyncButton.setEnabled(false);
                        addRemoteFolderButton.setEnabled(false);
                        updateStatusAsync("Unable to authenticate your account. Please try again later or contact support for assistance.");
                        enableSignInForm();
                    }
                }
            } catch (AuthenticationException ae) {
                startStopSyncButton.setEnabled(false);
                addRemoteFolderButton.setEnabled(false);
                updateStatusAsync(ae.getMessage());
                // The caps-lock check runs only after an AuthenticationException, adding a hint
                // line under the error message.
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                    updateStatusAsync("NOTE: Your caps lock key is currently on.");
                }
                enableSignInForm();
            }
        }
    }

    /**
     * Signs out through Client.deauthenticate. On success it disables the sync and add-folder
     * buttons, restores the sign-in form and returns true. On refusal it explains that
     * inline-edited files must be closed and returns false. Quit, the macOS quit handler and the
     * download button use the result to decide whether to dispose.
     */
    private boolean signout() {
        if (Client.deauthenticate()) {
            addRemoteFolderButton.setEnabled(false);
            startStopSyncButton.setEnabled(false);
            enableSignInForm();
            return true;
        }
        JOptionPane.showMessageDialog(this, "To avoid losing your changes you must close all files opened for inline editing before signing out.", "Unable to sign-out", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    private void ignorePatternAreaPropertyChange(java.beans.PropertyChangeEvent evt) {
        // Newlines become colons. For example, lines "x" and "y" are stored as "x:y", the reverse
        // of the conversion in initComponents.
        prefs.put("local.ignore.patterns", StringUtils.replace(ignorePatternArea.getText(), "\n", ":"));
        Client.persistPreferences(prefs);
    }

    /**
     * Runs for both spinner listeners. evt may be null (from sweepPeriodSpinnerStateChanged) and
     * is not read.
     */
    private void sweepPeriodSpinnerPropertyChange(java.beans.PropertyChangeEvent evt) {
        // A default of -1 lies outside the spinner's 0 to 240 range, so the first change after an
        // empty preference always counts as new.
        int currentSweepPeriodMinutes = prefs.getInt("sweep.period", -1);
        int newSweepPeriodMinutes = ((Integer) sweepPeriodSpinner.getValue()).intValue();
        // For example, with 5 stored and 10 selected, 10 is written and persisted, and a running
        // scheduler is stopped and restarted with a 15000 ms (15 second) initial delay.
        if (currentSweepPeriodMinutes != newSweepPeriodMinutes) {
            if (logger.isDebugEnabled()) {
                logger.debug("Changed sweep period to " + newSweepPeriodMinutes);
            }
            prefs.putInt("sweep.period", newSweepPeriodMinutes);
            Client.persistPreferences(prefs);

            if (Client.schedulerIsStarted) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Restarting scheduler after sweep period change.");
                }
                stopSweeper();
                startSweeper(15000);
            }
        }
    }

    /**
     * Lets the user pick a directory. A missing folder is created with mkdir, which makes only the
     * last path level. The choice is accepted only if it then exists and is writable; otherwise a
     * modal warning is shown.
     */
    private void changeLocalFolderButtonActionPerformed(java.awt.event.ActionEvent evt) {

        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFolder = fileChooser.getSelectedFile();
            if (!selectedFolder.exists()) {
                selectedFolder.mkdir();
            }
            if (selectedFolder.exists() && selectedFolder.canWrite()) {
                localFolderLabel.setText(selectedFolder.getAbsolutePath());
                // The local root is stored per domain. For domain "acme" the key is
                // "local.root.acme", and with no stored domain the key ends in "NULL".
                prefs.put("local.root." + prefs.get("fg.domain", "NULL"), selectedFolder.getAbsolutePath());
                Client.persistPreferences(prefs);
            } else {
                publishModalWarning("Unable to write to the selected local folder. Please check your permissions on the parent folder and try again.");
            }
        }
    }

    /**
     * Any selection event enables the remove button. The remove handler itself checks for a null
     * selection.
     */
    private void remoteFolderListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        delRemoteFolderButton.setEnabled(true);
    }

    /**
     * Closing only hides the frame, so the tray item must now offer "Show". The setVisible
     * override is not involved in this path.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        showItem.setLabel("Show");
    }

    /**
     * Prompts for a folder identifier. Cancel returns null and does nothing. The trimmed input is
     * resolved to a name through Client. A null name is turned into an exception so it shares the
     * failure path. On success, the folder is stored, the start button is shown and enabled, and
     * the list model is rebuilt from prefs.
     */
    private void addRemoteFolderButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String input = JOptionPane.showInputDialog(this,
                "Enter a folder DUID:",
                "Add Remote Folder",
                JOptionPane.PLAIN_MESSAGE);
        if (input != null) {
            try {
                input = input.trim();
                String name = Client.getRemoteFolderName(input, prefs);
                if (name == null) {
                    throw new Exception("Unable to pull details of folder: " + input);
                }
                Client.addRemoteFolderToSync(prefs, input, name);
                startStopSyncButton.setVisible(true);
                startStopSyncButton.setEnabled(true);
                remoteFolderList.setModel(getRemoteFoldersToSync());
            } catch (Exception ex) {
                // Failures are logged through java.util.logging rather than the log4j logger,
                // reported in the status log, and the Credentials tab is selected so the user sees
                // the message.
                java.util.logging.Logger.getLogger(SweeperFrame.class.getName()).log(Level.SEVERE, null, ex);
                updateStatusAsync("Unable to validate [" + input + "] as a DUID.");
                tabbedPanel.setSelectedComponent(credentialsPane);
            }
        }
    }

    /**
     * Removes the selected folder from prefs by name, then removes the same row from the list
     * model by index. The cast relies on getRemoteFoldersToSync always supplying a
     * DefaultListModel. A BackingStoreException leaves the list unchanged and logs a warning.
     */
    private void delRemoteFolderButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Object selectedName = remoteFolderList.getSelectedValue();
        if (selectedName != null) {
            try {
                Client.removeRemoteFolder(prefs, selectedName.toString());
                int index = remoteFolderList.getSelectedIndex();
                ((DefaultListModel)remoteFolderList.getModel()).remove(index);
            } catch (BackingStoreException e1) {
                logger.warn("Preferences and remove folder list are out of sync.");
            }
        }
        // The button is disabled whether or not a row was removed, because the selection may have
        // changed.
        delRemoteFolderButton.setEnabled(false);
    }

    /**
     * Proxy values are trimmed and persisted on each property change of their field. They are read
     * again only at the next launch.
     */
    private void proxyHostPropertyChange(java.beans.PropertyChangeEvent evt) {
        prefs.put("proxy.host", proxyHost.getText().trim());
        Client.persistPreferences(prefs);
    }

    private void proxyPortPropertyChange(java.beans.PropertyChangeEvent evt) {
        prefs.put("proxy.port", proxyPort.getText().trim());
        Client.persistPreferences(prefs);
    }

    private void proxyUserPropertyChange(java.beans.PropertyChangeEvent evt) {
        prefs.put("proxy.user", proxyUser.getText().trim());
        Client.persistPreferences(prefs);
    }

    private void proxyPassPropertyChange(java.beans.PropertyChangeEvent evt) {
        prefs.put("proxy.pass", proxyPass.getText().trim());
        Client.persistPreferences(prefs);
    }

    private void sweepPeriodSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        // Passes null because sweepPeriodSpinnerPropertyChange reads only the spinner and prefs,
        // never the event.
        sweepPeriodSpinnerPropertyChange(null);
    }

    private void emailFieldPropertyChange(java.beans.PropertyChangeEvent evt) {
        cleanupEmail();
    }

    private void passwordFieldPropertyChange(java.beans.PropertyChangeEvent evt) {
        cleanupPassword();
    }

    /**
     * The item listener sets the "org.alvonor" logger. The action listener below sets the root
     * logger, and one click fires both.
     */
    private void verboseLoggingItemStateChanged(java.awt.event.ItemEvent evt) {
        // The "org.alvonor" logger is set to DEBUG when checked and WARN when unchecked,
        // independently of the root logger changed by the action listener.
        if (verboseLogging.isSelected()) {
            org.apache.log4j.Logger.getLogger("org.alvonor").setLevel(org.apache.log4j.Level.DEBUG);
        } else {
            org.apache.log4j.Logger.getLogger("org.alvonor").setLevel(org.apache.log4j.Level.WARN);
        }
    }

    /**
     * Opens a non-modal viewer dialog and fills its one-column table from the log file on a
     * background LogWorker. The progress bar spins while the worker's state is STARTED and stops
     * when it reaches DONE.
     */
    private void openLogButtonActionPerformed(java.awt.event.ActionEvent evt) {
            JDialog d = new JDialog(this, "Log File Viewer", false);
            DefaultTableModel model = new DefaultTableModel();
            JTable table = new JTable(model);
            JProgressBar jpb = new JProgressBar();
            d.add(jpb, BorderLayout.NORTH);
            d.add(new JScrollPane(table));
            d.pack();
            d.setLocationRelativeTo(null);
            d.setVisible(true);
            // The log path is "fgsync.log" inside tmpdir. It matches the path announced in
            // initialize and the one read by Export Log.
            LogWorker lw = new LogWorker(new File(System.getProperty("java.io.tmpdir"), "fgsync.log"), model);
            lw.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    // LogWorker never calls setProgress or fires its own properties, so the events
                    // received here are state changes and their new value is a
                    // SwingWorker.StateValue.
                    SwingWorker.StateValue s = (SwingWorker.StateValue)e.getNewValue();
                    jpb.setIndeterminate(s.equals(SwingWorker.StateValue.STARTED));
                }
            });
            lw.execute();
    }
    
    /**
     * Sets the root log4j logger to DEBUG or WARN. It runs together with
     * verboseLoggingItemStateChanged on the same click.
     */
    private void verboseLoggingActionPerformed(java.awt.event.ActionEvent evt) {
        if (verboseLogging.isSelected()) {
            org.apache.log4j.LogManager.getRootLogger().setLevel(org.apache.log4j.Level.DEBUG);
            logger.debug("Logging level set to DEBUG");
        } else {
            org.apache.log4j.LogManager.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
            logger.debug("Logging level set to WARN");
        }
    }

    /**
     * Lets the user pick a folder and writes a zip archive with a fixed name there. The archive
     * holds one entry named after the log file, compressed at maximum level. Any failure is only
     * logged. The success dialog appears only after the archive is closed.
     */
    private void saveLogButtonActionPerformed(java.awt.event.ActionEvent evt) {
            final JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select Destination Folder for Exported Log File");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                FileOutputStream fos = null;
                ZipOutputStream zipOut = null;
                FileInputStream fis = null;
                try {
                    File zippedLog = new File(chooser.getSelectedFile() + File.separator + "FolderSync.log.zip");
                    logger.info("Exporting log file to: " + zippedLog.getAbsolutePath());
                    fos = new FileOutputStream(zippedLog);
                    // The zip stream wraps a buffered stream over fos. Closing zipOut closes fos
                    // as well, and the finally block closes fos again in case the try exited
                    // early.
                    zipOut = new ZipOutputStream(new BufferedOutputStream(fos));
                    zipOut.setLevel(Deflater.BEST_COMPRESSION);
                    File input = new File(System.getProperty("java.io.tmpdir"), "fgsync.log");
                    fis = new FileInputStream(input);
                    ZipEntry ze = new ZipEntry(input.getName());
                    zipOut.putNextEntry(ze);
                    byte[] tmp = new byte[4 * 1024];
                    int size = 0;
                    // read returns -1 at end of file. Each pass writes exactly the size bytes just
                    // read from the 4096-byte buffer.
                    while ((size = fis.read(tmp)) != -1) {
                        zipOut.write(tmp, 0, size);
                    }
                    zipOut.flush();
                    // Closing the zip stream writes the archive's central directory, without which
                    // the zip file is incomplete.
                    zipOut.close();
                    JOptionPane.showMessageDialog(this, "Log file exported as [" + zippedLog.getAbsolutePath() + "]");
                } catch (Exception e) {
                    logger.error("Unable to export log file:", e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
    }

    /**
     * Saves the watcher choice. If the scheduler is running, it is restarted with a 15 second
     * delay so the new setting is applied.
     */
    private void enableFileWatcherActionPerformed(java.awt.event.ActionEvent evt) {
        prefs.putBoolean("fg.watchFiles", enableFileWatcher.isSelected());
        Client.persistPreferences(prefs);

        if (Client.schedulerIsStarted) {
            // restart the scheduler so the file watcher setting takes effect
            stopSweeper();
            startSweeper(15000);
        }
    }

    private void domainFieldPropertyChange(java.beans.PropertyChangeEvent evt) {
        cleanupDomain();
    }
    
    private void applianceURLFieldPropertyChange(PropertyChangeEvent evt) {
        String value = applianceURLField.getText();
        
        try {
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                value = "https://" + value;
            }
            if (!value.endsWith("/")) {
                value = value + "/";
            }
            new URI(value);
        } catch (URISyntaxException e) {
            logger.error("Invalid URI entered for Appliance URL");
            value = "";
        }
        if (!applianceURLField.getText().equals(value)) {
            applianceURLField.setText(value);
        }
    }
    
    /**
     * Callable from any thread. It queues updateStatus on the event dispatch thread with
     * invokeLater, so messages are applied in the order they were queued.
     */
    public void updateStatusAsync(final String msg) {
        Runnable runnable = new Runnable() {
            public void run() {
                 updateStatus(msg);
            }
        };
        SwingUtilities.invokeLater(runnable);
    }
    
    /**
     * Puts the newest message first. When the existing text is longer than 10000 characters, only
     * its first 9000, the newest lines, are kept. For example, a 10500-character log is cut to
     * 9000 before the new line is prepended. select(0, 0) moves the caret to the top so the newest
     * line stays in view.
     */
    private void updateStatus(String msg) {
        String currentLog = activityArea.getText();

        if (currentLog.length() > 10000) {
            currentLog = currentLog.substring(0, 9000);
        }

        activityArea.setText(msg + "\n" + currentLog);
        activityArea.select(0, 0);
        if (logger.isDebugEnabled()) {
            logger.debug(msg);
        }
    }

    public void updateStatistics(int folderCount, int fileCount, int actionCount) {
        // The message order differs from the parameter order. For example, (3, 120, 4) yields ":
        // Swept 3 folders and identified 4 modified files of 120 total :".
        updateStatusAsync(": Swept " + folderCount + " folders and identified " + actionCount + " modified files of " + fileCount + " total :");
    }

    /**
     * Hides the frame first so the tray label updates, releases the window, then calls
     * Client.dispose. Every quit path in this class ends here.
     */
    @Override
    public void dispose() {
        setVisible(false);
        super.dispose();
        Client.dispose();
    }

    /**
     * Client.schedulerIsStarted, not the button's text or selected state, decides whether this
     * click starts or stops the sweeper.
     */
    private void toggleStartStopSweepState() {
        if (! Client.schedulerIsStarted) {
            startSweeper();
        } else {
            stopSweeper();
        }
    }
    
    /**
     * Disables the button as "Stopping..." while Client.stopSweeper runs on the calling thread
     * under a wait cursor. After it returns, sign-out and the start button come back. The finally
     * block restores the cursor even if stopping throws.
     */
    private void stopSweeper() {
        startStopSyncButton.setText("Stopping...");
        startStopSyncButton.setEnabled(false);
        updateStatusAsync("Stopping the current synchronization sweep...please wait.");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Client.stopSweeper();
            enableSignOutForm();
            startStopSyncButton.setText("Start Synchronization");
            startStopSyncButton.setEnabled(true);
            updateStatusAsync("Stopped Synchronization at " + new Date());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

    }
    
    private void startSweeper() {
        // A zero delay asks Client to start the first sweep immediately. The settings handlers use
        // 15000 ms instead after a restart.
        startSweeper(0);
    }
    
    /**
     * Relabels the button and locks sign-out before asking Client to start. When
     * Client.startSweeper returns false because an earlier transfer is still running, the label
     * and sign-out are restored. On success, sign-out stays locked until stopSweeper.
     */
    private void startSweeper(int initialDelayMS) {
        startStopSyncButton.setText("Stop Synchronization");
        disableSignOutForm();
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (!Client.startSweeper(this, prefs, initialDelayMS)) {
                updateStatusAsync("A file is still being transferred from an earlier operation. Wait for it to complete before starting again.");
                startStopSyncButton.setText("Start Synchronization");
                enableSignOutForm();
            }
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Locks every credential control and the sign-in button, used while authenticating and for as
     * long as an account is signed in.
     */
    private void disableSignInForm() {
        applianceURLField.setEnabled(false);
        domainField.setEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        savePasswordBox.setEnabled(false);
        signinButton.setEnabled(false);
    }

    /**
     * Unlocks the credential controls and resets the button text to "Sign In", which
     * signinButtonActionPerformed reads as signed-out.
     */
    private void enableSignInForm() {
        applianceURLField.setEnabled(true);
        domainField.setEnabled(true);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
        savePasswordBox.setEnabled(true);
        signinButton.setText("Sign In");
        signinButton.setEnabled(true);
    }

    /**
     * Marks the signed-in state through the button text while leaving the credential fields as
     * they are.
     */
    private void enableSignOutForm() {
        signinButton.setText("Sign Out");
        signinButton.setEnabled(true);
    }
    
    /**
     * Keeps the "Sign Out" label but disables the button while the sweeper runs, so signing out
     * requires stopping first.
     */
    private void disableSignOutForm() {
        signinButton.setText("Sign Out");
        signinButton.setEnabled(false);
    }

    /**
     * Called after the signed-in domain changes. It reloads the folder list from prefs, shows the
     * start button only when folders exist, and reloads the domain-specific local root label.
     */
    private void refreshDomainSpecificControls() {
        ListModel model = getRemoteFoldersToSync();
        remoteFolderList.setModel(model);
        if (model.getSize() > 0) {
            startStopSyncButton.setVisible(true);
        } else {
            startStopSyncButton.setVisible(false);
        }
        localFolderLabel.setText(Client.getLocalRootFolder(prefs));
    }

    /**
     * A modeless warning dialog, so the caller and the main window stay usable while it is open.
     * Its content is stacked vertically: spacer, warning icon, wrapped message text, spacer and a
     * Close button.
     */
    class NonModalWarning extends JDialog {
 
        public NonModalWarning(String msg) {
            initUI(msg);
        }
 
        public final void initUI(String msg) {
 
            setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
 
            add(Box.createRigidArea(new Dimension(0, 10)));
 
            JLabel label = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            add(label);
 
            add(Box.createRigidArea(new Dimension(0, 10)));
 
            JTextArea messageArea = new JTextArea(msg);
            messageArea.setFont(new Font("Serif", Font.PLAIN, 13));
            messageArea.setAlignmentX(Component.CENTER_ALIGNMENT);
            messageArea.setBorder(new EmptyBorder(10, 10, 10, 10));
            messageArea.setLineWrap(true);
            messageArea.setWrapStyleWord(true);
            // pack runs last in initUI, so the dialog's final size is the preferred size of its
            // content rather than this size or the setSize call below.
            messageArea.setSize(750, 150);
            add(messageArea);
 
            add(Box.createRigidArea(new Dimension(0, 50)));
 
            JButton close = new JButton("Close");
            close.addActionListener(new ActionListener() {
 
                @Override
                public void actionPerformed(ActionEvent event) {
                    // dispose here refers to the dialog, since NonModalWarning overrides nothing
                    // named dispose. Only the warning is closed, not the main frame.
                    dispose();
                }
            });
            close.setAlignmentX(Component.CENTER_ALIGNMENT);
            add(close);
 
            setModalityType(Dialog.ModalityType.MODELESS);
            setTitle("FolderSync " + Client.getApplicationVersion() + " Warning");
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setLocationRelativeTo(null);
            setSize(775, 200);
            pack();
        }
    }
    
    /**
     * Shows the main window, then opens a modeless warning and returns at once without waiting for
     * the user.
     */
    public void publishWarning(String s) {
        setVisible(true);
        JDialog nonModalWarning = new NonModalWarning(s);
        nonModalWarning.setVisible(true);
    }

    /**
     * Shows the main window and blocks the caller in a modal warning until it is dismissed.
     */
    public void publishModalWarning(String s) {
        setVisible(true);
        JOptionPane.showMessageDialog(this, s, "FolderSync " + Client.getApplicationVersion() + " Warning", JOptionPane.WARNING_MESSAGE);
    }

    public void publishUploadProgress(int percentComplete) {
        // JProgressBar's default range is 0 to 100, so the percentage is used directly as the bar
        // value.
        fileProgress.setValue(percentComplete);
        fileProgress.setToolTipText(percentComplete + "% Complete");
    }

    /**
     * Signals a problem by switching the tray icon to the issue image. It does not show the
     * window.
     */
    public void displayIssue() {
        setIssueTrayIcon();
    }

    /**
     * Clears the issue indication by restoring the normal tray image.
     */
    public void displayNoIssues() {
        setDefaultTrayIcon();
    }
    
    /**
     * Reads a text file on a background thread and appends each line as a row of the given table
     * model. publish hands lines from doInBackground to process, which runs on the event dispatch
     * thread, possibly several lines per batch. The constructor names the single column after the
     * file's absolute path on the caller's thread.
     */
    private static class LogWorker extends SwingWorker<TableModel,String> {
        private final File file;
        private final DefaultTableModel model;
 
        private LogWorker(File file, DefaultTableModel model) {
            this.file = file;
            this.model = model;
            model.setColumnIdentifiers(new Object[] {file.getAbsolutePath()});
        }
 
        @Override
        protected TableModel doInBackground() throws Exception {
            // try-with-resources closes the reader on every exit. If the file cannot be opened,
            // the exception ends the worker and the table stays empty. SwingWorker then reports
            // the exception only through get().
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String s;
                while ((s = br.readLine()) != null) {
                    publish(s);
                }
            }
            return model;
        }
 
        @Override
        protected void process(List<String> chunks) {
            for (String s : chunks) {
                model.addRow(new Object[] {s});
            }
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea activityArea;
    private javax.swing.JScrollPane activityScroll;
    private javax.swing.JButton addRemoteFolderButton;
    private javax.swing.JPanel advancedPane;
    private javax.swing.JTextField applianceURLField;
    private javax.swing.JCheckBox autoSignin;
    private javax.swing.JButton changeLocalFolderButton;
    private javax.swing.JPanel credentialsPane;
    private javax.swing.JButton delRemoteFolderButton;
    private javax.swing.JTextField domainField;
    private javax.swing.JTextField emailField;
    private javax.swing.JCheckBox enableFileWatcher;
    private javax.swing.JProgressBar fileProgress;
    private javax.swing.JTextArea ignorePatternArea;
    private javax.swing.JDialog jDialog1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JLabel localFolderLabel;
    private javax.swing.JButton openLogButton;
    /**
     * Created as a JPasswordField in initComponents. The cleanup and sign-in code reads it through
     * getText.
     */
    private javax.swing.JTextField passwordField;
    private javax.swing.JPanel preferencesPane;
    private javax.swing.JTextField proxyHost;
    private javax.swing.JTextField proxyPass;
    private javax.swing.JTextField proxyPort;
    private javax.swing.JTextField proxyUser;
    /**
     * After each add or domain change, the list receives a whole new model rather than an updated
     * one.
     */
    private javax.swing.JList remoteFolderList;
    private javax.swing.JButton saveLogButton;
    private javax.swing.JCheckBox savePasswordBox;
    /**
     * Its text ("Sign In" or "Sign Out") is the state flag read by signinButtonActionPerformed.
     */
    private javax.swing.JButton signinButton;
    /**
     * Its label and enabled state are set by the sweeper methods. Whether a click starts or stops
     * is taken from Client.schedulerIsStarted.
     */
    private javax.swing.JToggleButton startStopSyncButton;
    private javax.swing.JSpinner sweepPeriodSpinner;
    private javax.swing.JTabbedPane tabbedPanel;
    private javax.swing.JCheckBox verboseLogging;
    // End of variables declaration//GEN-END:variables
}
