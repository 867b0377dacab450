/*
 * Runs the desktop sync client's process entry point and holds its shared static services. main
 * parses options, takes a per-instance file lock, loads per-instance Preferences, and on the Swing
 * thread builds the pooled HTTP client before opening the main window. Sign-in sets PORTAL_HOST,
 * keeps credentials in memory, and starts an inline-editing scanner that reads file ids written
 * into an IPC file by a second process started with -f. Folder listings are fetched page by page
 * under a shared rate limiter and cached through ETags. Sweeps run on replaceable single-thread
 * schedulers, and dispose tears everything down in a fixed order before exiting.
 */
package com.alvonor.foldergrid.sync;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenURIHandler;
import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CodingErrorAction;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.lf5.util.StreamUtils;

public class Client {
	/**
	 * Cached result of getApplicationVersion; null until first requested.
	 */
	private static String version = null;

	/**
	 * Main window, created in openSweeperPanel; used as the parent of error dialogs, so dialogs
	 * shown before it exists have a null parent.
	 */
	private static SweeperFrame instance = null;
	/**
	 * Used both as the trust store password in initHttpClient and as the PBKDF2 salt in getKey, so
	 * changing it breaks trust store loading and the decryption of every stored password.
	 */
	private static final String obscurity = "000102030405060708090a0b0c0d0e0f";
	
	/**
	 * Volatile because startSweeper swaps in a new executor after a shutdown while other threads
	 * may read the field.
	 */
	static volatile ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	static volatile ScheduledExecutorService deleter = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Guarded by the synchronized startSweeper and stopSweeper; openSweeperPanel reads it to
	 * decide whether the window starts visible.
	 */
	public static boolean schedulerIsStarted = false;
	
	static Sweeper sweeper = null;
	/**
	 * Sized at processor count plus two threads; shut down only by dispose, so it is not recreated
	 * after that.
	 */
	static ExecutorService parallelFileHashingService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 2);
	
	/**
	 * The HTTP fields below stay null until initHttpClient runs on the Swing thread; any request
	 * made before then fails.
	 */
	private static HttpClientBuilder builder = null;
	private static PoolingHttpClientConnectionManager connManager ;
	private static CloseableHttpClient httpClient = null;
	private static CookieStore cookieStore = null;
	/**
	 * A non-null value here is what isAuthenticated tests; deauthenticate resets it to null.
	 */
	private static String authenticatedPassword = null;
	private static String authenticatedUsername = null;

	/**
	 * Channel and lock stay referenced for the life of the process so the single-instance lock
	 * taken in main is held until dispose releases it.
	 */
	private static FileChannel mutexChannel = null;
	private static FileLock mutexLock = null;

	/**
	 * Password for key derivation, built from OS name, architecture and version joined by the
	 * platform path separator, e.g. "Linux:amd64:<os.version>" on Unix.
	 */
	private static final String security = System.getProperty("os.name") + File.pathSeparator + System.getProperty("os.arch") + File.pathSeparator + System.getProperty("os.version");
	/**
	 * Volatile so a key derived by one thread is seen by others; getKey fills it lazily.
	 */
	private static volatile SecretKey secretKey = null;
	private static final File applicationDataTempFolder = new File(System.getProperty("java.io.tmpdir") + File.separator + "fgfoldersync");
	
	/**
	 * Set in main to the application temp folder plus the instance name; getFileForIPC and dispose
	 * depend on it being set first.
	 */
	static File instanceDataTempFolder = null; 
	static File getFileForIPC(){
		// Existence of this file means the instance is signed in: startScanningForInlineRequests
		// creates it and stopScanningForInlineRequests deletes it.
		return new File(instanceDataTempFolder  + File.separator + "ipcmmf");
	}
	
	private static WatchService fileWatcher = null;
	private static Map<WatchKey,Path> watchedFolderWatchKeys = null;
	private static InlineEditor inlineEditor = null;
	private static ScheduledExecutorService inlineEditorscheduler = null;
	
	/**
	 * One MiB buffer applied to every pooled connection through the ConnectionConfig in
	 * initHttpClient.
	 */
	final static int SOCKET_BUFFER_SIZE = 1024 * 1024;
	
	
	private static final Logger logger = Logger.getLogger(Client.class);
	
	/**
	 * Base URL for every portal request; assigned from the "fg.applianceURL" preference at the
	 * start of each authenticate call, so requests built before that use a null prefix.
	 */
	public static String PORTAL_HOST = null;
	
	public static double JAVA_VERSION = getJavaVersion(); 
	
	/**
	 * Allows eight permits per second, shared by fetchFolder and its pagination requests, so a
	 * large folder listing is throttled as a whole.
	 */
	final static RateLimiter rateLimiter = RateLimiter.create(8.0);
	
	/**
	 * Identifies inline-edit file links; the text after it starts with a numeric file id.
	 */
	private final static String FG_FILE_URL_PREFIX = "foldergrid://file/";  
	static double getJavaVersion() {
		  // Keeps the digits up to the second dot: "1.8.0_201" gives 1.8 and "17.0.2" gives 17.0,
		  // while "11" has no dot, so both indexOf calls return -1 and the whole string parses to
		  // 11.0.
		  String version = System.getProperty("java.version");
		  int firstdot = version.indexOf(".");
		  int seconddot = version.indexOf(".", firstdot+1);
		  return Double.parseDouble(version.substring(0, seconddot < 0 ? version.length() : seconddot)); 
	}
	
	static boolean isAuthenticated(){
		// The username is not checked; only the in-memory password decides.
		return authenticatedPassword != null;
	}

	/**
	 * See if a file is closed as a proxy to see if it is still in use. NOTE:
	 * result of this call is only valid until it returns
	 */
	public static boolean isClosed(File file) {
		// Opening read-only succeeds, so true is returned, unless the platform refuses access; the
		// stream is always closed in finally so the probe leaves no handle open.
		RandomAccessFile stream = null;
		try {
			stream = new RandomAccessFile(file, "r");
			return true;
		} catch (Exception e) {
			logger.debug("File " + file.getName() + " is not closed.");
			return false;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	private static void initAuthenticatedSession(String user, String password, Preferences prefs){
		// Credentials are held in memory before scanning starts, so requests made by the inline
		// editor see them through executeAuthenticatedRequest.
		authenticatedPassword = password;
		authenticatedUsername = user;
		startScanningForInlineRequests(prefs);
	}
	
	
	private static boolean testAuthentication(String domain, String user, String password, Preferences prefs) throws IOException, AuthenticationException {
		boolean result = false;
		// A GET of the user's own record serves as a credential check against the portal.
		HttpGet request = new HttpGet(PORTAL_HOST + "user/" + user);
		try {
			HttpResponse resp = executeAuthenticatedRequest(request, domain, user, password,prefs);
			// Any non-2xx status is treated as failure; the server's Reason-Phrase header, when
			// present, becomes the exception message.
			if (resp.getStatusLine().getStatusCode() / 100 != 2) {
				if (logger.isDebugEnabled()) {
					String fullResponse = IOUtils.toString(resp.getEntity().getContent(), Consts.UTF_8);
					logger.debug("Test Authentication faile: " + fullResponse);
					logger.debug("Headers: " + Arrays.toString(resp.getAllHeaders()));
				}
                if (resp.getLastHeader("Reason-Phrase") != null) {
                    throw new AuthenticationException(resp.getLastHeader("Reason-Phrase").getValue());
                } else {
                    throw new AuthenticationException("The credentials you supplied could not be verified.");
                }

			} else {
				// On the 2xx branch the entity is consumed so the pooled connection can be reused;
				// since the other branch throws, the method returns true or throws.
				result = true;
				EntityUtils.consume(resp.getEntity());
			}

		} catch (IOException e) {
			// Aborting on I/O failure keeps a half-read connection from going back to the pool;
			// releaseConnection in finally runs on every path.
			request.abort();
			throw (e);
		} finally {
			request.releaseConnection();
		}
		return result;
	}
	
	/**
	 * Lets main accept command lines with options it does not define: a known option, or any
	 * option when ignoring is off, goes to the normal GnuParser handling, while an unknown one is
	 * printed and skipped.
	 */
	static public class ExtendedGnuParser extends GnuParser {
	  private boolean ignoreUnrecognizedOption;
	  public ExtendedGnuParser(boolean ignoreUnrecognizedOption) {
	    this.ignoreUnrecognizedOption = ignoreUnrecognizedOption;
	  }
	  @Override
	  protected void processOption(final String arg, final ListIterator iter) throws ParseException {
	    final boolean hasOption = getOptions().hasOption(arg);
	    if (hasOption || !ignoreUnrecognizedOption) {
	      super.processOption(arg, iter);
	    } else {
	    	System.out.println("Ignoring unknown option: " + arg);
	    }
	  }
	}

	public static void main(String[] args) throws IOException {
		if (logger.isDebugEnabled()){
			logger.debug("FolderSync invoked with: " + Arrays.toString(args));
		}
		// Constructed with ignoring on, so only malformed use of the defined options raises
		// ParseException.
		CommandLineParser parser = new ExtendedGnuParser(true);
		Options gnuOptions = new Options();
		gnuOptions.addOption("h", "help", false, "print this message").
		addOption("f", "file", true, "open file for editing using locally registered handler. FolderSync can open files specified by arguments of the form foldergrid://file/[file-identifier] for inline editing and secure any modifications made to that file. An instance of FolderSync must already be running using the same instance name to support this argument.").
		addOption("i", "instance", true, "locally unique name for this instance of FolderSync. Used to support running multiple instances and for persisting preferences of each");
		String packageName = "com/alvonor/foldergrid/sync/";
		// With "-i work" the instance name becomes "Client-work", giving the preference node
		// "com/alvonor/foldergrid/sync/Client-work" and a temp subfolder of the same name, so each
		// named instance keeps separate settings and a separate lock.
		String instanceName = "Client";
		String requestedFGURL = null;
		try {
			// If the shared temp folder cannot be made, nothing else runs and main returns without
			// an exit call.
			if (!applicationDataTempFolder.exists() && 
					!applicationDataTempFolder.mkdir()){
	            System.err.println("Unable to start FolderSync due to inability to create [" + applicationDataTempFolder.getAbsolutePath() + "] Please check permisisons and restart FolderSync.");
				JOptionPane.showMessageDialog(instance, "Unable to start FolderSync due to inability to create [" + applicationDataTempFolder.getAbsolutePath() + "] Please check permisisons and restart FolderSync.",  "FolderSync Disabled", JOptionPane.ERROR_MESSAGE);
			} else {
				CommandLine commandLine = parser.parse(gnuOptions, args);
				
				if (commandLine.hasOption("h")){
					printHelp(gnuOptions);
					// Exit code 64 is used for help, a bad -f value and a duplicate instance
					// alike.
					System.exit(64);
				}
				if (commandLine.hasOption('i')){
					instanceName = instanceName + "-" + commandLine.getOptionValue("i");
				}
				String preferencesNodeName =  packageName  + instanceName;
				instanceDataTempFolder = new File(applicationDataTempFolder.getAbsolutePath() + File.separator + instanceName);
				// Failure here only warns; startup continues, but the mutex and IPC files inside
				// the folder will then fail to be created.
				if (!instanceDataTempFolder.exists() && 
						!instanceDataTempFolder.mkdir()){
		            System.err.println("Unable to enable inline editing due to inability to create [" + instanceDataTempFolder.getAbsolutePath() + "] Please check permissions and restart FolderSync.");
					JOptionPane.showMessageDialog(instance, "Unable to enable inline editing due to inability to create [" + instanceDataTempFolder.getAbsolutePath() + "] Please check permissions and restart FolderSync.",  "FolderSync Disabled", JOptionPane.ERROR_MESSAGE);
				}
				
				// In -f mode this process does not take the lock or start the UI; it only hands
				// the file id to the running instance through the IPC file and exits.
				if (commandLine.hasOption('f')){
					requestedFGURL = commandLine.getOptionValue("f");
					if (requestedFGURL.startsWith(FG_FILE_URL_PREFIX)){
						handleIPCUrlRequest(instanceDataTempFolder, requestedFGURL);
						System.exit(0);
					} else {
						System.err.println("The value of option -f must start with " + FG_FILE_URL_PREFIX);
						printHelp(gnuOptions);
						System.exit(64);
					}
				}  else {
					// Single-instance guard: tryLock returns null when another process holds the
					// lock on the same file, which is how a duplicate instance is detected.
					File instanceMutex = new File(instanceDataTempFolder  + File.separator + "mutex");
					
						try {
							instanceMutex.createNewFile();
							mutexChannel = new RandomAccessFile(instanceMutex, "rw").getChannel();
							mutexLock = mutexChannel.tryLock();
							if (mutexLock !=null) {
								logger.debug("Loading preferences for " + preferencesNodeName);
								// Caps the JVM's cache of successful DNS lookups at 60 seconds;
								// set before any network use so it applies to every lookup.
								Security.setProperty("networkaddress.cache.ttl" , "60");
								final Preferences prefs = loadConfiguration(preferencesNodeName);
								
								if (InlineEditor.isMac()){
									final Application macApp = com.apple.eawt.Application.getApplication();
									macApp.setOpenURIHandler(new OpenURIHandler() {
									  @Override
									  public void openURI(final AppEvent.OpenURIEvent e) {
										  // inlineEditorscheduler is non-null only after sign-in
										  // started scanning; otherwise the user is told inline
										  // editing is not active.
										  if (inlineEditorscheduler != null){
											  final String targetUri = e.getURI().toString(); 
											  // Runs on the inline editor's single scheduler
											  // thread, so opening a file never overlaps a scan by
											  // the same editor.
											  inlineEditorscheduler.schedule(new Runnable(){
												@Override
												public void run() {
													try {
														String message = targetUri.substring(FG_FILE_URL_PREFIX.length());
														// Only the first path segment is the id: a URI
														// ending in "/file/1234/report.docx" gives parts[0]
														// = "1234" and opens file 1234.
														final String[] parts = message.split("/");
														final long fileId = Long.parseLong(parts[0]);
														inlineEditor.openFile(fileId);
													} catch (Exception ex) {
														JOptionPane.showMessageDialog(instance, "Unable to complete your request to open a file for inline editing due to " + ex.getMessage(), "Unable to Complete Request", JOptionPane.ERROR_MESSAGE);
														logger.error("Unable to process openURI request", ex);
													}										
												}

											  }, 0, TimeUnit.MILLISECONDS);
										  } else {
											  JOptionPane.showMessageDialog(instance, "Inline editing has not yet been enabled for your FolderSync session. Please check the status window for more information.", "Unable to Complete Request", JOptionPane.ERROR_MESSAGE);
										  }
									  }
									});
								}
								// The HTTP client must be built before openSweeperPanel, because
								// the window and anything it triggers send requests through
								// httpClient; both run in order on the Swing thread.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										try {
											configureCopyPasteForOS((InputMap)UIManager.get("TextField.focusInputMap"));
											configureCopyPasteForOS((InputMap)UIManager.get("PasswordField.focusInputMap"));
										} catch (Exception e) {
											logger.error("Unable to load desired look & feel", e);
										}
										initHttpClient(prefs);
										if (logger.isDebugEnabled()) logger.debug("Configured AsyncHttpClient");
										openSweeperPanel(prefs);
									}
								});
							} else {
								System.err.println("A duplicate instance of FolderSync is already running!");
								logger.info("Unable to lock mutex " + instanceMutex.getAbsolutePath());
								System.exit(64);
							}
					} catch (IOException e) {
						logger.error("Unable to lock mutex due to exception:", e);
						System.err.println("Error when attempting to lock mutex " + instanceMutex.getAbsolutePath() + ". Is a duplicate instance of FolderSync is already running?");
						System.exit(64);
					}
				}
			}
		} catch (ParseException e) {
			// After a parse error help is printed but there is no exit call, so main returns with
			// no instance started.
			System.err.println("Encountered exception while parsing comamnd line arguments:\n" + e.getMessage());
			printHelp(gnuOptions);
		}
	}

	private static void printHelp(Options gnuOptions) {
		// Local variable shadows the static cache; the value still comes from
		// getApplicationVersion.
		String version = Client.getApplicationVersion();
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(80);
		formatter.printHelp("foldersync", "synchronizes local workstations and FolderGrid secured file servers", gnuOptions, "FolderSync v" + version + " copyright SyncVendor", true);
	}

	public static String getApplicationVersion() {
		if (version == null){
			try {
				// Any failure, including a missing version.txt on the classpath, is caught as
				// Throwable and yields "Unknown"; a successful read is cached in the static field.
				version = new String(StreamUtils.getBytes(Client.class.getClassLoader().getResourceAsStream("version.txt"))).trim();
			} catch (Throwable t) {
				version = "Unknown";
			}
		}
		return version;
	}

	private static void handleIPCUrlRequest(File instanceDataTempFolder, String requestedFGURL) {
		if (logger.isDebugEnabled()) logger.debug("FolderSync handling requested URL: " + requestedFGURL);
		try {
			// Unlike the macOS handler, the whole remainder after the prefix must be a number, so
			// ".../file/1234" works while a trailing path segment raises NumberFormatException,
			// which is logged and printed below.
			final long fileId = Long.parseLong(requestedFGURL.substring(FG_FILE_URL_PREFIX.length()));
			// Uses the static instanceDataTempFolder, which main set to the same folder passed in
			// as the parameter.
			final File ipcFile = getFileForIPC();
			if (ipcFile.exists()){
				FileChannel ch =null;
				try {
					// Opened in append mode and locked exclusively so several concurrent -f
					// launches each add a whole record without interleaving.
					ch = new FileOutputStream(ipcFile,true).getChannel();
					FileLock sync = ch.lock();
					// Eight bytes holding one big-endian long; the LongBuffer view writes through
					// to bbuf without moving bbuf's position, so the write sends all eight bytes.
					ByteBuffer bbuf = ByteBuffer.allocate(Long.SIZE/Byte.SIZE);
					bbuf.asLongBuffer().put(fileId);
					ch.write(bbuf);
					sync.release();
				} finally {
					IOUtils.closeQuietly(ch);
				}
			} else {
				System.err.println("Unable to open requested file because you have not signed-in to FolderSync. Sign-In and try again.");
				JOptionPane.showMessageDialog(instance, "Unable to open requested file because you have not signed-in to FolderSync. Sign-In and try again.", "Unable to Complete Request", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			logger.error("Unable to open requested file using native handler", e);
			System.err.println("Unable to open requested file using native handler: " + e.getMessage());
		}
	}
	
	static String getRemoteFolderName(String duid, Preferences prefs) throws InterruptedException, ExecutionException, IOException {
		FolderGridFolder folder = fetchFolder(duid,prefs);
		// Returns null instead of failing when no folder comes back.
		String result = folder != null ? folder.name : null;
		if (logger.isDebugEnabled())logger.debug("In getRemoteFolderName(" + duid + ") and returning: " + result);
		return result;
	}
	
	private static void initHttpClient(Preferences prefs) {
		try {
			// Trust anchors come from a key store bundled on the classpath rather than the JVM
			// default store; if any step fails, the catch falls back to a pool using default TLS
			// settings.
			final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			final char[] trustPassword = obscurity.toCharArray();
			trustStore.load(Client.class.getClassLoader().getResourceAsStream("trusted-certificateauthorities"), trustPassword);
			final TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(trustStore);
			final TrustManager[] trustManagers = trustFactory.getTrustManagers();
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, null);
			// Makes this the JVM-wide default SSLContext, so other code that uses the default
			// context also trusts only these anchors.
			SSLContext.setDefault(sslContext);
			final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
		
		 final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
	                .register("http", PlainConnectionSocketFactory.INSTANCE)
	                .register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier))
	                .build();

	         connManager = 
	                new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		} catch (Exception e){
			logger.error("Unable to configure Certificate Verification using a custom truststore:",e);
			connManager = 
	                 new PoolingHttpClientConnectionManager();
		}
		
		SocketConfig socketConfig = SocketConfig.custom()
			    .setTcpNoDelay(true)
			    .setSoKeepAlive(true)
			    .setSoTimeout(prefs.getInt("connection.timeout", 15000))
			    .build();
		connManager.setDefaultSocketConfig(socketConfig);
		
		ConnectionConfig connectionConfig = ConnectionConfig.custom()
			    .setMalformedInputAction(CodingErrorAction.IGNORE)
			    .setUnmappableInputAction(CodingErrorAction.IGNORE)
			    .setCharset(Consts.UTF_8)
			    .setBufferSize(Client.SOCKET_BUFFER_SIZE)
			    .build();
		connManager.setDefaultConnectionConfig(connectionConfig);
		
		 // Shared with authenticate, which looks in this store for the session cookie after login.
		 cookieStore = 
				new BasicCookieStore();
		
		final RequestConfig defaultRequestConfig = RequestConfig.custom()
			    .setCookieSpec(CookieSpecs.BROWSER_COMPATIBILITY)
			    .setExpectContinueEnabled(true)
			    .setStaleConnectionCheckEnabled(true)
			    .setRedirectsEnabled(false)
			    .setConnectTimeout(prefs.getInt("connection.timeout", 15000))
			    .build();
			
		builder = 
				HttpClientBuilder.create()
			    .setRetryHandler( DefaultHttpRequestRetryHandler.INSTANCE)
			    .setConnectionManager(connManager)
			    .setDefaultRequestConfig(defaultRequestConfig).setDefaultCookieStore(cookieStore);
		
		if (prefs.get("proxy.host", "").length() > 0){
			HttpHost proxy = null;
			// Port defaults to 443, and the scheme follows the port: 443 gives an https proxy, any
			// other port such as 8080 gives http.
			final int proxyPort = Integer.parseInt(prefs.get("proxy.port", "443"));
			proxy = new HttpHost(prefs.get("proxy.host", ""), proxyPort, proxyPort == 443? "https" : "http");
			if(prefs.get("proxy.user", "").length() > 0){
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
		        // Proxy credentials are scoped to the proxy's host and port, so they are only
		        // offered to that proxy.
		        credsProvider.setCredentials(
		                new AuthScope(proxy.getHostName(), proxy.getPort()),
		                new UsernamePasswordCredentials(prefs.get("proxy.user", ""), prefs.get("proxy.pass", "")));
		        builder.setDefaultCredentialsProvider(credsProvider);
			}
			builder.setProxy(proxy);
		}
		
		httpClient = builder.setUserAgent("FolderSync Client " + Client.getApplicationVersion()).build();
		
		// A probe request to a fixed login page exercises TLS negotiation with the configured
		// trust; every failure is only logged, so startup continues either way.
		try {
		    final HttpGet request = new HttpGet("https://login.cloudvault.example/login");
		    try {
		    HttpResponse resp = httpClient.execute(request);
					EntityUtils.consumeQuietly(resp.getEntity());
			} catch (final Exception e) {
				logger.fatal("SSL Negotiation failed with a VALID peer!", e);
				request.abort();
			} finally {
					request.releaseConnection();
			}
		} catch (Throwable t) {
			logger.error("Unable to test SSL negotation", t);
		}
	}

	public static void cleanupConnections() {
		// Requires initHttpClient to have run, since connManager is null before that.
		connManager.closeExpiredConnections();
	}
	
	/**
	 * Held through a SoftReference so the garbage collector may drop the whole cache under memory
	 * pressure; a cleared reference simply means no cached folders.
	 */
	private static SoftReference<Map<String, CachedFolder>> cachedRemotefolders = new SoftReference<Map<String, CachedFolder>>(new HashMap<String, CachedFolder>());
	private static FolderGridFolder getCachedFolder(String duid){
		Map<String, CachedFolder> cache = cachedRemotefolders.get();
		if (cache != null){
			CachedFolder cachedFolder = cache.get(duid);
			if (cachedFolder != null){
				// Rebuilds a new folder from the stored JSON and replays each stored page in
				// order, so callers never share one mutable instance.
				final FolderGridFolder refreshed = new FolderGridFolder(cachedFolder.jObj);
				for (JsonObject page : cachedFolder.paginatedFileObjects){
					refreshed.addPaginatedFiles(page);
				}
				return refreshed;
			}
		}
		return null;
	}
	
	static class CachedFolder {
		public JsonObject jObj;
		public List<JsonObject> paginatedFileObjects = new ArrayList<>();
	}
	
	private static void cacheFolderContent(String duid, CachedFolder cf){
		Map<String, CachedFolder> cache = cachedRemotefolders.get();
		boolean resetCache = false;
		// If the collector cleared the map, a fresh one is created and wrapped in a new
		// SoftReference; otherwise the entry goes into the existing map.
		if (cache == null){
			cache = new HashMap<String, CachedFolder>();
			resetCache = true;
		} 
		cache.put(duid, cf);
		if (resetCache){
			cachedRemotefolders = new SoftReference<Map<String, CachedFolder>>(cache);
		}
	}
	
	private static ThreadLocal<SimpleDateFormat> httpFormatter = new ThreadLocal<SimpleDateFormat>();
	public static String getDateAsRFC1123(Date target){
		// SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance, fixed
		// to GMT and the US locale for weekday and month names.
		if (httpFormatter.get() == null){
			httpFormatter.set(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
			httpFormatter.get().setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return httpFormatter.get().format(target);
	}
	
	private static final ThreadLocal<SimpleDateFormat> httpParser = new ThreadLocal<SimpleDateFormat>();
	public static Date parseFromRFC1123(String target) throws java.text.ParseException {
		// No time zone is set on the parser; the zzz field takes the zone from the text being
		// parsed.
		if (httpParser.get() == null){
			httpParser.set(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
		}
		return httpParser.get().parse(target);
	}
	
	/**
	 * Page size for folder file listings; a page with at least this many files means more pages
	 * may follow.
	 */
	private static final int MAX_FILES_PER_REQUEST = 500;
	
	static FolderGridFolder fetchFolder(String duid, Preferences prefs) throws IOException{
		if (duid == null || duid.trim().length() < 1){
			throw new IOException("Unable to fetch a folder with no DUID");
		}
		final FolderGridFolder cachedCopy = getCachedFolder(duid);
		
		// One permit for the first page; each further page in populatePaginatedFiles takes its own
		// permit.
		rateLimiter.acquire();
        final HttpGet request = new HttpGet(PORTAL_HOST + "folder/" + duid + "?files_start=0&files_limit=" + MAX_FILES_PER_REQUEST);
        // With a cached ETag the server may answer 304, and the cached copy is then returned
        // without downloading the listing again.
        if (cachedCopy != null && cachedCopy.eTag != null){
        	request.addHeader("if-none-match", cachedCopy.eTag);
        }
        
        FolderGridFolder result = null;
        try {
             final HttpResponse resp = executeAuthenticatedRequest(request, prefs);
     
             if (resp.getStatusLine().getStatusCode() / 100 == 2){
            	 final String json = IOUtils.toString(resp.getEntity().getContent(), Consts.UTF_8);
        		final JsonElement body = 
         				new JsonParser().parse(json);
        		final CachedFolder cachableValue = new CachedFolder();
        		cachableValue.jObj = body.getAsJsonObject();
        		final Header etagHeader = resp.getFirstHeader("etag");
        		if (etagHeader != null && etagHeader.getValue() != null){
        			// The response's ETag is stored inside the cached JSON under "etag".
        			cachableValue.jObj.addProperty("etag", etagHeader.getValue());
        		}
        		result = new FolderGridFolder(cachableValue.jObj);
        		int fetchedFileCount = result.files.size();
        		int startPagination = fetchedFileCount;
        		// Pages until one returns fewer than 500 files: pages of 500, 500 and then 120
        		// request offsets 500 and 1000 and stop with 1120 files. A folder of exactly 500
        		// files costs one extra request that returns 0.
        		while (fetchedFileCount >= MAX_FILES_PER_REQUEST){
        			if (logger.isDebugEnabled()) logger.debug("Fetching additional files starting with: " + startPagination);
        			final JsonObject jObj = populatePaginatedFiles(result, startPagination,prefs);
        			fetchedFileCount = result.addPaginatedFiles(jObj);
        			cachableValue.paginatedFileObjects.add(jObj);
        			if (logger.isDebugEnabled()) logger.debug("Followup fetch returned: " + fetchedFileCount);
        			startPagination += fetchedFileCount;
        		}
				// The first page and every later page are cached together so getCachedFolder can
				// rebuild the full listing.
				cacheFolderContent(duid, cachableValue);
             } else if (resp.getStatusLine().getStatusCode() == 304){
            	result = cachedCopy;
             } else {
            	// Any other status yields a placeholder folder marked unreadable instead of an
            	// exception; a 413 also marks it as having too many files.
            	final JsonObject obj = new JsonObject();
            	obj.add("duid", new JsonPrimitive(duid));
            	obj.add("isReadable", new JsonPrimitive(false));
            	if (resp.getStatusLine().getStatusCode() == 413){
                	obj.add("tooManyFiles", new JsonPrimitive(true));
            	}
            	result = new FolderGridFolder(obj); 
             }
             // Consuming the entity on every branch lets the pooled connection be reused.
             EntityUtils.consume(resp.getEntity());
        } catch (IOException e) {
            request.abort();
            throw(e);
        }
        finally{
        	request.releaseConnection();
        }
        return result;
	}

	private static JsonObject populatePaginatedFiles(final FolderGridFolder folder, final int startPagination, final Preferences prefs)
			throws IOException {
		rateLimiter.acquire();
        final HttpGet request = new HttpGet(PORTAL_HOST + "folder/" + folder.duid + "?files_start=" + startPagination + "&files_limit=" + MAX_FILES_PER_REQUEST);
        JsonObject jObj = null;
        try {
             final HttpResponse resp = executeAuthenticatedRequest(request,prefs);
     
             if (resp.getStatusLine().getStatusCode() / 100 == 2){
            	 final String json = IOUtils.toString(resp.getEntity().getContent(), Consts.UTF_8);
             		final JsonElement body = 
              				new JsonParser().parse(json);
             		jObj = body.getAsJsonObject();
             } else {
            	 // Unlike the first page, a failed later page aborts the whole fetch, so a partial
            	 // listing is never cached or returned.
            	 throw new IOException("Unable to fully read all files in " + folder.duid);
             }
             EntityUtils.consume(resp.getEntity());
        } catch (IOException e) {
            request.abort();
            throw(e);
        }
        finally{
        	request.releaseConnection();
        }
		return jObj;
	}


	public static HttpResponse executeAuthenticatedRequest(HttpRequestBase request, final Preferences  prefs)
			throws IOException, ClientProtocolException {
		// Uses the in-memory password after sign-in and otherwise falls back to the value under
		// "fg.password" in prefs.
		String pword = authenticatedPassword;
		if (pword == null){
			pword = prefs.get("fg.password", null);
		}
		return executeAuthenticatedRequest(request, prefs.get("fg.domain", null), 
				prefs.get("fg.user", null), 
				pword,prefs);
	}
	
	public static HttpResponse executeAuthenticatedRequest(HttpRequestBase request, String domain, String username, String password, Preferences prefs)
			throws IOException, ClientProtocolException {
		
		// Credentials go as headers on every request, not only through the session cookie.
		request.addHeader("fg-domain", domain);
		request.addHeader("fg-username", username);
        request.addHeader("fg-password", password);
        HttpResponse resp = httpClient.execute(request);
        // 429 and 426 are turned into exceptions here, so callers only ever see other statuses;
        // the caller must consume the entity and release the connection.
        if (resp != null && resp.getStatusLine().getStatusCode() == 429){
        	 throw new TooManyRequestsException();
        }
        if (resp != null && resp.getStatusLine().getStatusCode() == 426){
       	 throw new DeprecatedClientException();
        }
		return resp;
	}
	
	static String fetchLatestVersion(){
		String version = null;
        // Returns null when the response is not 2xx or on any error; errors are logged, never
        // thrown.
        final HttpGet request = new HttpGet("http://downloads.sync-vendor.example/dist/version.txt");
        
        try {
             final HttpResponse resp = executeUnAuthenticatedRequest(request);
             try {
                 if (resp.getStatusLine().getStatusCode() / 100 == 2){
                	 version = IOUtils.toString(resp.getEntity().getContent(), Consts.UTF_8).trim();
                 }
                 EntityUtils.consumeQuietly(resp.getEntity());
             } catch (Exception e){
            	 // The entity is consumed before rethrowing so the connection is not left
            	 // half-read; the outer catch then aborts the request.
            	 EntityUtils.consumeQuietly(resp.getEntity());
            	 throw e;
             }
        } catch (Exception e) {
            request.abort();
            logger.error("Unable to fetch latest version", e);
        }
        finally{
        	request.releaseConnection();
        }
        return version;
	}
	
	public static HttpResponse executeUnAuthenticatedRequest(HttpRequestBase request)
			throws IOException, ClientProtocolException {
		// No credential headers are added; cookies from the shared store still apply, and the
		// caller must release the connection.
		return httpClient.execute(request);
	}

	static void dispose(){
		try {
		    // Sweeps stop first so no task uses the HTTP client while it is being closed.
		    Client.stopSweeper();
			if (httpClient != null){
				try {
					httpClient.close();
				} catch (IOException e1) {
					logger.error("Unable to perform clean shutdown of httpclient", e1);
				}
			}
			
			if (connManager != null){
				connManager.shutdown();
			}
		    parallelFileHashingService.shutdownNow();
		    try {
				Client.stopScanningForInlineRequests();
			} catch (IOException e) {
				logger.error("Unable to conduct orderly termination of scanning.",e);
			}
			// The lock is released before the channel is closed in finally, and deleting the
			// instance folder also removes the mutex and IPC files.
			if (mutexLock!=null) {
				try {
					mutexLock.release();
				} catch (IOException e) {
					logger.error("Unable to release mutex lock on exit.", e);
				}
			}
		} finally {
			IOUtils.closeQuietly(mutexChannel);
			try {
				FileUtils.deleteDirectory(instanceDataTempFolder);
			} catch (IOException e) {
				logger.error("Unable to cleanup inline content temp files:", e);
				FileUtils.deleteQuietly(instanceDataTempFolder);
			}
		}
		// Always ends the process, even when a cleanup step failed.
		System.exit(0);
	}

	static Map<String, String> getRemoteFoldersToSync(final Preferences prefs) throws BackingStoreException{
		final String domain = prefs.get("fg.domain", null); 
		if (domain == null){
			throw new BackingStoreException("Attempted to get remote folder before specifying domain.");
		}
		final Map<String, String> result = new HashMap<>();
		try {
			// Folders are stored per domain as child nodes named by local folder name, each
			// holding a "duid" key, giving a map of name to duid; a child without that key maps to
			// null.
			final Preferences folders = prefs.node("remote.folders." + domain);
			final String[] children = folders.childrenNames();
			for (String name : children){
				result.put(name, folders.node(name).get("duid", null));
			}
		} catch (Exception e) {
			// Errors are logged and whatever was read so far is returned instead of failing.
			logger.error("Unable to retrieve remote folder listing.");
		}
		return result;
	}

	static String getLocalRootFolder(Preferences prefs) {
		final String domain = prefs.get("fg.domain", null);
		if (domain != null){
			// The root is kept per domain under "local.root.<domain>", defaulting to a folder
			// under the user's home.
			return prefs.get("local.root." + domain, System.getProperty("user.home") + File.separator + "FolderGrid");
		} else {
			return System.getProperty("user.home") + File.separator + "FolderGrid";
		}
	}
	
	static boolean addRemoteFolderToSync(Preferences prefs, String duid, String name) throws BackingStoreException{
		boolean result = false;
		// sync() reloads the backing store first so the duplicate check sees changes written by
		// other processes.
		prefs.sync();
		final String domain = prefs.get("fg.domain", null); 
		if (domain == null){
			throw new BackingStoreException("Attempted to add remote folder before specifying domain.");
		}
		Preferences folders = prefs.node("remote.folders." + domain);
		// Refuses only when the name is already bound to a duid; an existing node without a duid
		// is reused and given this one.
		if (folders.nodeExists(name) && folders.node(name).get("duid", null) != null){
			logger.warn("Cowardly refusing to add remote folder [" + name + "] duid=[" + duid + "] because we already sync a folder of the same name with duid [" + folders.node(name).get("duid", "unknown") + "]");
		} else {
			final Preferences folder = folders.node(name);
			folder.put("duid", duid);
			persistPreferences(prefs);
			result = true;
		}
		return result;
	}
	
	static void removeRemoteFolder(Preferences prefs, String name) throws BackingStoreException{
		prefs.sync();
		final String domain = prefs.get("fg.domain", null); 
		if (domain == null){
			throw new BackingStoreException("Attempted to remove remote folder before specifying domain.");
		}
		final Preferences folders = prefs.node("remote.folders." + domain);
		// Removing an unknown name only logs a warning; the store is flushed only after a real
		// removal.
		if (folders.nodeExists(name) ){
			final Preferences folder = folders.node(name);
			folder.removeNode();
			persistPreferences(prefs);
		} else {
			logger.warn("Cowardly refusing to remove remote folder [" + name + "] that is not currently registered for sync.");
		}
	}
	

	private static void openSweeperPanel(Preferences prefs) {

		instance = new SweeperFrame(prefs);

		// An older Java only triggers a warning dialog; startup continues.
		if (JAVA_VERSION < 1.7){
			System.err.println("This executable jar requires Java version 1.7 or greater. You are running Java version " + JAVA_VERSION);
			JOptionPane.showMessageDialog(instance, "This application requires Java version 1.7 or greater and you are running Java version " + JAVA_VERSION + ". You should upgrade Java before continuing.",  "Incompatible Java Version Installed", JOptionPane.ERROR_MESSAGE);
		}
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = instance.getSize().width;
		int h = instance.getSize().height;
		// Centers the frame: on a 1920x1080 screen a 600x400 frame lands at x=660, y=340.
		int x = (dim.width - w) / 2;
		int y = (dim.height - h) / 2;
		instance.initialize();
		instance.setLocation(x, y);
		// Shown only while no sweep schedule is running.
		instance.setVisible( !Client.schedulerIsStarted);
	}
	
	private static void configureCopyPasteForOS(InputMap im) {
		  // Maps copy, paste and cut to the platform's menu modifier, which is Command on macOS
		  // and Ctrl elsewhere.
		  final int menuShortCut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		  im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortCut), "copy-to-clipboard");
		  im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortCut), "paste-from-clipboard");
		  im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortCut), "cut-to-clipboard");
	}
	
	static synchronized boolean startSweeper(final EventListener statusListener, Preferences sweeperProps, int initialDelayMS){
		// Calling this while already started changes nothing and returns true.
		if (!Client.schedulerIsStarted){
			// "sweep.period" is in minutes: the default 5 gives 300000 ms, and a zero or negative
			// value falls back to 3000 ms.
			long sweepPeriodMS = sweeperProps.getLong("sweep.period",5) * 60 * 1000;
			if (sweepPeriodMS <=0){
				sweepPeriodMS = 3000;
			}
			if (deleter.isShutdown()) deleter = Executors.newSingleThreadScheduledExecutor();
			if (scheduler.isShutdown()){
				// A scheduler shut down by stopSweeper may still be finishing a sweep; after
				// waiting up to 3 seconds without it ending, nothing starts and false is returned.
				if (!scheduler.isTerminated()){
					boolean didTerminate = false;
					try {
						didTerminate = scheduler.awaitTermination(3, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						logger.warn("Unable to terminate running sweep due to interrupt.",e);
					}
					if (!didTerminate){
						logger.info("Unable to terminate running sweep. Please wait for it to complete before starting again.");
						return schedulerIsStarted;
					}
				}
				scheduler = Executors.newSingleThreadScheduledExecutor();
			}
			sweeper = new Sweeper(sweeperProps, sweepPeriodMS);
			sweeper.registerSweeperListener(statusListener);
			try {
				// The scheduler runs the Sweeper again 100 ms after each run ends; the sweep
				// period is handed to the Sweeper itself.
				scheduler.scheduleWithFixedDelay(sweeper,initialDelayMS , 100, TimeUnit.MILLISECONDS);
				schedulerIsStarted = true;
			} catch (Exception e){
				logger.error("Unable to schedule continuous sweeps of the selected local folder. Exiting.", e);
			}
		}
		return schedulerIsStarted;
	}
	
	static synchronized void stopSweeper(){
		// shutdownNow interrupts a running sweep; startSweeper later builds new executors because
		// these cannot be restarted.
		scheduler.shutdownNow();
		deleter.shutdownNow();
		Client.schedulerIsStarted = false;
	}

	private static Preferences loadConfiguration(String preferencesNode) {
		Preferences prefs =	Preferences.userRoot().node(preferencesNode);
		// First run is detected by the absence of "request.compression.level", so defaults are
		// written only once and later user edits are kept.
		if (prefs.get("request.compression.level", null) == null){
			logger.info("Building first-time preferences from defaults.");
			// A ";" path separator means Windows, which gets its own ignore patterns.
			if (File.pathSeparator.equals(";")){
				prefs.put("local.ignore.patterns", "~.*:.*\\.tmp");
			} else {
				prefs.put("local.ignore.patterns", "\\.DS_Store:~.*");
			}
						
			prefs.put("local.root",  System.getProperty("user.home") + "/FolderGrid");
			prefs.putBoolean("fg.autostart",  false);
			prefs.putInt("connection.timeout", 30000);
			prefs.putInt("request.timeout", 60000);
			prefs.putInt("request.max.retries", 5);
			prefs.putInt("request.compression.level", 9);
			prefs.putInt("connection.timeout", 30000);
			prefs.putInt("request.max.retries", 5);
			prefs.putInt("request.timeout", 60000);
			prefs.putBoolean("request.compression.enabled", true);
			Client.persistPreferences(prefs);

		} 
		return prefs;
	}

	public static final boolean authenticate(Preferences prefs) throws AuthenticationException {
		String pword = authenticatedPassword;
		// Falls back to the password decrypted from prefs; returns false without any request when
		// neither exists.
		if (pword == null){
			pword = getPersistedPassword(prefs);
		}
		
		if (pword != null){
			return authenticate(prefs, prefs.get("fg.domain", null), prefs.get("fg.user", null),pword);
		} else {
			return false;
		}
	}
	
	public static final boolean authenticate(Preferences prefs, String domain, String user, String password) throws AuthenticationException {
		// PORTAL_HOST is refreshed from prefs on each sign-in, and every later request builds its
		// URL from it.
		PORTAL_HOST = prefs.get("fg.applianceURL", null);
		final List<NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("domain", domain));
        nvps.add(new BasicNameValuePair("username", user));
        nvps.add(new BasicNameValuePair("password", password));
        final HttpPost request = new HttpPost(Client.PORTAL_HOST + "login");
        request.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));
        try {
             HttpResponse resp = executeUnAuthenticatedRequest(request);
                EntityUtils.consumeQuietly(resp.getEntity());
            	// The server's Reason-Phrase header takes precedence over the status code when
            	// deciding the failure message.
            	if (resp.getLastHeader("Reason-Phrase") != null) {
                	throw new AuthenticationException(resp.getLastHeader("Reason-Phrase").getValue());
            	} else if (resp.getStatusLine().getStatusCode() == 426){
                	throw new AuthenticationException("This version of FolderSync is no longer supported. You must upgrade to the latest available from cloudvault.example");
            	} else if (resp.getStatusLine().getStatusCode() == 302) { 
	                for (final Cookie c : cookieStore.getCookies()){
	                	// A GRID_SESSION cookie whose value contains "userid" counts as proof of
	                	// sign-in.
	                	if (c.getName().equals("GRID_SESSION") && c.getValue() != null && c.getValue().contains("userid")) {
	                		if (logger.isDebugEnabled()) logger.debug("Returning session cookie from authenticate");
	                		initAuthenticatedSession(user, password, prefs);
	                		return true;
	                	}
	                }
                            	
                	if (logger.isDebugEnabled()) logger.debug("We didn't find the session cookie in redirect to [" 
                		+ resp.getLastHeader("Location") + "] - but check to see if the client is authenticated anyway...");
                	// Without that cookie, an authenticated GET decides instead; it throws on
                	// failure.
                	if (testAuthentication(domain, user, password,prefs)) {
                		initAuthenticatedSession(user, password, prefs);
                		return true;
                	} else {
                    	return false;
                	}
                }
            	else {
            		throw new AuthenticationException("Unable to complete authentication at this time. StatusCode: " + resp.getStatusLine().getStatusCode());
            	}

		} catch (AuthenticationException ae){
			throw ae;
        } catch (Throwable t) {
            request.abort();
            throw new AuthenticationException("Unable to complete authentication at this time: " + t.getLocalizedMessage());
        }
        finally{
        	request.releaseConnection();
        }
	}
	
	private static void startScanningForInlineRequests(Preferences prefs){
		try {
			final File  mmFile = getFileForIPC();
			// The IPC file is recreated empty so ids left from an earlier session are not read
			// again.
			if (mmFile.exists()){
				mmFile.delete();
			}
			mmFile.createNewFile();
			fileWatcher = FileSystems.getDefault().newWatchService();
			watchedFolderWatchKeys = new HashMap<>();
			// The watch service and key map are shared with the editor, and
			// stopScanningForInlineRequests later closes and clears them.
			inlineEditor = new InlineEditor(prefs, fileWatcher, watchedFolderWatchKeys);
			inlineEditor.registerSweeperListener(instance);
			// A single thread runs the editor every 100 ms after one second; macOS open requests
			// are queued onto the same thread.
			inlineEditorscheduler = Executors.newScheduledThreadPool(1);
			inlineEditorscheduler.scheduleAtFixedRate(inlineEditor, 1000, 100, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// On failure sign-in still stands, but inline editing stays off and the user is told
			// why.
			System.err.println("Unable to enable inline editing due to " + e.getMessage());
			JOptionPane.showMessageDialog(instance, "Unable to enable inline editing due to " + e.getMessage(),  "FolderSync Inline Editing Disabled", JOptionPane.ERROR_MESSAGE);
			logger.error("Unable to enable inline editing due to: ",e);
		}
	}

	public static final boolean deauthenticate(){
		try { 
			// Stops inline scanning first, then clears the password and cookies so isAuthenticated
			// turns false and no session cookie is resent.
			Client.stopScanningForInlineRequests();
			authenticatedPassword = null;
			cookieStore.clear();
			return true;
		}
		catch ( IOException ie ){
			logger.error("Unable to remove inline content.", ie);
			return false;
		}
	}
	
	private static void stopScanningForInlineRequests() throws IOException {
		if (inlineEditor != null) {
			// Cleared before the scheduler stops; a run of the editor may still be in progress at
			// that moment.
			inlineEditor.clearContent();
		    inlineEditor = null;
		}
		if (inlineEditorscheduler != null){
			// Waits up to 3 seconds for queued work; shutdownNow is used only when the wait is
			// interrupted.
			inlineEditorscheduler.shutdown();
		   try {
			inlineEditorscheduler.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("Unable to orderly halt inlineEditorscheduler",e);
			inlineEditorscheduler.shutdownNow();
 		}
		}
		if (fileWatcher != null){
			try {
				fileWatcher.close();
			} catch (IOException e) {
				logger.error("Unable to properly close inline watcher", e);
			}
			fileWatcher = null;
		}
		watchedFolderWatchKeys = null;
		// Deleting the IPC file makes later -f launches report that the user is not signed in.
		final File ipcFile = getFileForIPC();
	    if (ipcFile.exists()){
	    	FileUtils.deleteQuietly(ipcFile);
	    }
	}

	public static void persistPreferences(Preferences prefs) {
		try {
			// flush() writes pending changes to the backing store; failures are only logged.
			prefs.flush();
		} catch (BackingStoreException e) {
			logger.error("Unable to persist preferences.", e);
		}
	}
	
	static void persistPassword(String text, Preferences prefs) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException{
		// Encrypts with the key from getKey using the platform-default charset and the "AES"
		// transformation; getPersistedPassword must use the same transformation and key to reverse
		// it.
		final Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, getKey());
		prefs.putByteArray("fg.password",  c.doFinal(text.getBytes()));
	}

	// AES key for the stored password, derived from the OS name, architecture and version
	static final SecretKey getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Derives the key once with PBKDF2-HMAC-SHA1, 65536 iterations and 128 bits; two threads
		// racing on first use both derive the same key.
		if (secretKey != null) return secretKey;
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec spec = new PBEKeySpec(security.toCharArray(), obscurity.getBytes(), 65536, 128);
		final SecretKey tmp = factory.generateSecret(spec);
		secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
		return secretKey;
	}
    
	static String getPersistedPassword(Preferences prefs) {
    	final byte[] enc = prefs.getByteArray("fg.password",null);
    	// A missing or empty value gives null without trying to decrypt.
    	if (enc != null && enc.length > 0){
			try {
				final Cipher c = Cipher.getInstance("AES");
		    	c.init(Cipher.DECRYPT_MODE, getKey());
			    return new String(c.doFinal(enc));
			} catch (Exception e) {
				java.util.logging.Logger.getLogger(SweeperFrame.class.getName()).log(Level.SEVERE, "Unable to decrypt password.", e);
				return null;
			}
    	}
    	return null;
	}
	
	public static String getAuthenticatedUsername() {
		// Set at sign-in by initAuthenticatedSession; deauthenticate does not reset it.
		return authenticatedUsername;
	}


}
