/*
 * Shared harness of the page tests. serve starts one embedded Jetty on a free port with the web
 * app from the webapp.dir property, compiles JSPs through Jasper and puts LicenceSeam in front of
 * every request. Browser logs in through login.jsp and then sends each request with the seam
 * header, keeps the session cookie and follows redirects itself; submit builds the posted fields
 * from a page's form with post. request, session, writer and page build Mockito doubles so module
 * code can be called with a ControlInfo without a server. KeptFiles saves files before each test
 * and writes them back after it.
 */
package at.gibraltar.webadmin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Helper;

/**
 * Helpers of the tests: the web app served by an embedded Jetty, a browser that logs in behind the
 * licence seam and goes through the pages, and a request as a page receives it (mocked, with a real
 * session and real parameters) for the rules that no page reaches.
 */
public class TestPages {
	/** The message of a save that passed. */
	public static final String SAVED = "The settings have been saved.";
	/**
	 * Started by serve, never stopped, and shared by every test in the JVM.
	 */
	private static Server server;
	/**
	 * Read once from the first connector after the start, because Server(0) lets the system choose
	 * the port.
	 */
	private static int port;

	/** A request for the page at servletPath, with the session and the parameters (name, value, ...). */
	public static HttpServletRequest request(String servletPath, HttpSession session, String... params) {
		// Only the methods stubbed below answer; any other getter of the mock returns Mockito's
		// default, such as null or 0.
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map<String, String> values = new HashMap<String, String>();
		// Pairs are read two at a time: a trailing odd name is ignored, and a repeated name keeps
		// its last value.
		for (int i = 0; i + 1 < params.length; i += 2) values.put(params[i], params[i + 1]);
		when(request.getServletPath()).thenReturn(servletPath);
		when(request.getRequestURI()).thenReturn(servletPath);
		when(request.getSession()).thenReturn(session);
		when(request.getSession(anyBoolean())).thenReturn(session);
		when(request.getRemoteAddr()).thenReturn("192.0.2.10");
		// Answers from the map, so an absent name gives null, as a real request does.
		when(request.getParameter(anyString())).thenAnswer(a -> values.get(a.getArgument(0)));
		when(request.getParameterNames()).thenAnswer(a -> Collections.enumeration(values.keySet()));
		return request;
	}

	/** A session holding its attributes, logged in as user (null for none). */
	public static HttpSession session(String user) {
		// Attributes live in a plain map, so what module code stores with setAttribute comes back
		// from getAttribute. The other methods of the session are left unstubbed.
		HttpSession session = mock(HttpSession.class);
		Map<String, Object> attributes = new HashMap<String, Object>();
		when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
		doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(a -> attributes.remove(a.getArgument(0))).when(session).removeAttribute(anyString());
		when(session.getAttributeNames()).thenAnswer(a -> Collections.enumeration(attributes.keySet()));
		if (user != null) attributes.put("user", user);
		return session;
	}

	/** A page's JspWriter that keeps what is printed. */
	public static JspWriter writer(StringBuilder printed) throws Exception {
		// Only println(String) and print(String) are recorded; other overloads print nothing.
		JspWriter out = mock(JspWriter.class);
		doAnswer(a -> printed.append((String) a.getArgument(0)).append('\n')).when(out).println(anyString());
		doAnswer(a -> printed.append((String) a.getArgument(0))).when(out).print(anyString());
		return out;
	}

	/** The ControlInfo of a page behind the licence check: servletPath as "/module/page.jsp". */
	public static ControlInfo page(String servletPath, HttpSession session, String... params) throws Exception {
		return new ControlInfo(request(servletPath, session, params), response(), false);
	}

	/**
	 * The fields a browser posts for a rendered form (name, value, ...): text, hidden and password
	 * inputs, ticked checkboxes and radios, selected options (else the first); then the given pairs, which replace
	 * fields of the same name (a null value drops the field).
	 */
	public static String[] post(String html, String... changes) {
		// Insertion order is kept, so fields are posted in page order. A change to an existing
		// name keeps its place, and a new name goes last.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// Tags are found by regex on the raw HTML, without regard to the form they belong to, so
		// callers pass only the form's text when they can.
		Matcher input = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
		while (input.find()) {
			String type = Helper.nullToValue(attribute(input.group(1), "type"), "text"), name = attribute(input.group(1), "name");
			// A missing type counts as text. Buttons and file inputs are never posted; submit adds
			// the pressed button itself.
			if (name == null || type.matches("(?i)submit|image|button|file")) continue;
			// A tag counts as ticked if the word checked appears anywhere in its attributes.
			if (type.matches("(?i)checkbox|radio") && !input.group(1).contains("checked")) continue;
			fields.put(name, Helper.nullToValue(attribute(input.group(1), "value"), ""));
		}
		// Each select is matched up to its own closing tag. Only double-quoted names and option
		// values are understood.
		Matcher select = Pattern.compile("<select[^>]*name=\"([^\"]*)\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(html);
		while (select.find()) {
			Matcher selected = Pattern.compile("<option value=\"([^\"]*)\"[^>]*selected").matcher(select.group(2));
			Matcher first = Pattern.compile("<option value=\"([^\"]*)\"").matcher(select.group(2));
			// A selected option wins, and otherwise the first option is used, as a browser does
			// for a single select. A select with no options is left out.
			if (selected.find()) fields.put(select.group(1), selected.group(1));
			else if (first.find()) fields.put(select.group(1), first.group(1));
		}
		for (int i = 0; i + 1 < changes.length; i += 2) {
			if (changes[i + 1] == null) fields.remove(changes[i]);
			else fields.put(changes[i], changes[i + 1]);
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			pairs.add(field.getKey());
			// The page escapes attribute values, so they are unescaped here. &amp; goes last, so
			// &amp;lt; becomes &lt; and not <.
			pairs.add(field.getValue().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&"));
		}
		return pairs.toArray(new String[0]);
	}

	private static String attribute(String tag, String name) {
		// Takes the first name= in the tag, ignoring case, whether the value is double-quoted,
		// single-quoted or bare up to whitespace or >. Groups 2, 3 and 4 hold the value for those
		// three forms.
		Matcher value = Pattern.compile("(?i)\\b" + name + "=(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
		return !value.find() ? null : value.group(2) != null ? value.group(2) : value.group(3) != null ? value.group(3) : value.group(4);
	}

	/** The name of the posted lineNr field whose line of the file holds the text. */
	public static String lineField(String[] fields, String file, String text) throws Exception {
		// lineNr fields hold 1-based line numbers into the file: value 3 is looked up in lines[2].
		// A number past the end throws, and null is returned when no such line holds the text.
		String[] lines = read(file).split("\n");
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i].startsWith("lineNr") && lines[Integer.parseInt(fields[i + 1]) - 1].contains(text)) return fields[i];
		}
		return null;
	}

	/** A test rule that puts the files of the stand-in appliance's copy back as they were before each test. */
	public static class KeptFiles extends ExternalResource {
		private final String[] files;
		/**
		 * contents[i] holds the bytes of files[i] as read before the test.
		 */
		private final byte[][] contents;

		public KeptFiles(String... files) {
			this.files = files;
			this.contents = new byte[files.length][];
		}

		protected void before() throws Exception {
			// A file that does not exist fails here, before the test body runs.
			for (int i = 0; i < files.length; i++) contents[i] = Files.readAllBytes(Paths.get(files[i]));
		}

		protected void after() {
			try {
				// Writes back every saved file: a changed file is restored, and one a test deleted
				// is created again.
				for (int i = 0; i < files.length; i++) Files.write(Paths.get(files[i]), contents[i]);
			} catch (java.io.IOException e) {
				// after() cannot throw a checked exception, so the IOException is wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	/** A file of the stand-in appliance's copy as text. */
	public static String read(String file) throws Exception {
		// Paths are relative to the working directory unless they are absolute.
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}

	public static HttpServletResponse response() {
		// A bare mock: calls are recorded nowhere and getters answer defaults.
		return mock(HttpServletResponse.class);
	}

	/** Serves the web app at "/" (once per test run) and returns its base URL. */
	public static synchronized String serve() throws Exception {
		// synchronized together with the null check starts the server once, whichever test calls
		// first.
		if (server == null) {
			server = new Server(0);
			WebAppContext context = new WebAppContext(System.getProperty("webapp.dir"), "/");
			// Parent-first loading makes the web app use the test classpath's classes, so the
			// static mock of Authentication that LicenceSeam installs applies to the class the
			// pages call.
			context.setParentLoaderPriority(true);
			// These steps set up JSP compilation through Jasper in the embedded server.
			context.setAttribute("org.eclipse.jetty.containerInitializers",
					Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			context.addBean(new ServletContainerInitializersStarter(context), true);
			// The filter runs on incoming requests only, not on forwards or includes.
			context.addFilter(LicenceSeam.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return "http://localhost:" + port;
	}

	/** The status, the Location header and the body of a GET (body null) or POST, no redirect followed. */
	public static String[] http(String path, String cookie, String body) throws Exception {
		// A null body writes no output, so the connection sends a GET.
		return http(path, cookie, body, "application/x-www-form-urlencoded");
	}

	/** A POST of the fields (name, value, ...) and one file as the multipart field "file", as a browser uploads it. */
	public static String[] upload(String path, String cookie, String fileName, String content, String... fields) throws Exception {
		// Each field is one part opened by --XX, with the file part last and the closing --XX--
		// boundary.
		String body = "";
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body += "--XX\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		body += "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XX--\r\n";
		return http(path, cookie, body, "multipart/form-data; boundary=XX");
	}

	public static String[] http(String path, String cookie, String body, String contentType) throws Exception {
		return http(path, cookie, body, contentType, false);
	}

	/** As http, and through the licence seam when seam is set. */
	private static String[] http(String path, String cookie, String body, String contentType, boolean seam) throws Exception {
		// serve is called on each request, so the first request starts the server.
		HttpURLConnection c = (HttpURLConnection) new URL(serve() + path).openConnection();
		c.setRequestProperty("Content-Type", contentType);
		if (seam) c.setRequestProperty("Licence-Seam", "on");
		// Redirects are not followed here. Browser.request follows them itself so it can keep the
		// cookie and the path at each step.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Error statuses deliver their body through getErrorStream, which may be null, hence the
		// check.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) {
				byte[] buf = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
			}
		}
		// Index 0 is the status as text, 1 the Location header, 2 the body and 3 the Set-Cookie
		// header; only Browser uses index 3.
		return new String[] { String.valueOf(c.getResponseCode()), c.getHeaderField("Location"),
				bytes.toString("UTF-8"), c.getHeaderField("Set-Cookie") };
	}

	/**
	 * The tests' seam behind the licence check: around each request that carries the header
	 * "Licence-Seam", Authentication.isLicenseValid answers true and checkModule lets every module pass,
	 * in the request's own thread; everything else, the password check included, runs as it is.
	 */
	public static class LicenceSeam implements Filter {
		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
			// Requests without the header, such as those from http with seam false, pass through
			// unchanged.
			if (((HttpServletRequest) request).getHeader("Licence-Seam") == null) {
				chain.doFilter(request, response);
				return;
			}
			// CALLS_REAL_METHODS keeps every other static method of Authentication real. The
			// static mock ends with the try block, so it covers exactly this request.
			try (MockedStatic<Authentication> licence = Mockito.mockStatic(Authentication.class, Mockito.CALLS_REAL_METHODS)) {
				licence.when(() -> Authentication.isLicenseValid(any(), any())).thenReturn(true);
				licence.when(() -> Authentication.checkModule(any())).thenAnswer(a -> null);
				chain.doFilter(request, response);
			}
		}

		public void destroy() {
		}
	}

	/**
	 * A browser logged in through login.jsp behind the licence seam: it keeps its session cookie,
	 * follows redirects, and fails on an exception page.
	 */
	public static class Browser {
		/**
		 * Only the name=value part of the last Set-Cookie received; request replaces it whenever a
		 * response sends one.
		 */
		private String cookie;
		/** The path of the last page shown. */
		public String path;

		/**
		 * The login must end at /index.jsp after its redirects, or the constructor fails.
		 */
		public Browser(String user, String password) throws Exception {
			post("/login.jsp", "user", user, "pass", password, "javascript", "1");
			if (!"/index.jsp".equals(path)) throw new AssertionError("login refused: " + user);
		}

		/** The page at path (with its query), as a browser opens it. */
		public String get(String path) throws Exception {
			return request(path, null);
		}

		/** A POST of the fields (name, value, ...) to path. */
		public String post(String path, String... fields) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				// URL-encodes every name and value and puts & only between pairs.
				body.append(body.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			return request(path, body.toString());
		}

		/**
		 * Submits the form of the page with its button, as a browser posts it: the fields of its form
		 * with the changes (name, value, ...; a null value drops a field), to the form's action.
		 */
		public String submit(String page, String button, String... changes) throws Exception {
			// Recognises only a form named "form" whose action follows the name; the match runs up
			// to the first </form>.
			Matcher action = Pattern.compile("(?s)<form name=\"form\" action=\"([^\"]*)\".*?</form>").matcher(page);
			boolean found = action.find();
			// Without such a form, the fields come from the whole page and are posted back to the
			// current path.
			String target = found ? action.group(1) : path;
			// A relative action is resolved against the directory of the last path: action x.jsp
			// on /pptp/index.jsp gives /pptp/x.jsp.
			if (!target.startsWith("/")) target = path.substring(0, path.lastIndexOf('/') + 1) + target;
			String[] fields = TestPages.post(found ? action.group() : page, changes);
			String[] all = java.util.Arrays.copyOf(fields, fields.length + 2);
			// The button is posted as button_ followed by its name, with the name as its value:
			// submit_0 becomes button_submit_0=submit_0.
			all[fields.length] = "button_" + button;
			all[fields.length + 1] = button;
			return post(target, all);
		}

		private String request(String path, String body) throws Exception {
			// At most five responses are handled; a redirect on the fifth fails the test.
			for (int redirects = 0; redirects < 5; redirects++) {
				String[] answer = http(path, cookie, body, "application/x-www-form-urlencoded", true);
				if (answer[3] != null) cookie = answer[3].split(";")[0];
				// The path is stored without its query, before the status is checked, so after a
				// redirect it names the page the redirect led to.
				this.path = path.replaceAll("\\?.*", "");
				if (!answer[0].startsWith("3")) {
					// Any status other than 200, or a body with the app's error text, fails the
					// test and prints the body.
					if (!answer[0].equals("200") || answer[2].contains("An error occurred")) {
						throw new AssertionError(path + " answered " + answer[0] + ":\n" + answer[2]);
					}
					return answer[2];
				}
				// Scheme and host are cut off, so an absolute Location is sent back to the same
				// server.
				String location = answer[1].replaceFirst("^https?://[^/]*", "");
				path = location.startsWith("/") ? location : this.path.substring(0, this.path.lastIndexOf('/') + 1) + location;
				// A redirect is followed with a GET, so the body is dropped.
				body = null;
			}
			throw new AssertionError("too many redirects at " + path);
		}
	}
}
