package at.gibraltar.webadmin;

import static org.mockito.ArgumentMatchers.any;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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

import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;

/**
 * Helpers of the tests: a request as a page receives it (mocked, with a real session and real
 * parameters), and the web app served by an embedded Jetty for the jobs before the licence check.
 */
public class TestPages {
	private static Server server;
	private static int port;

	/** A request for the page at servletPath, with the session and the parameters (name, value, ...). */
	public static HttpServletRequest request(String servletPath, HttpSession session, String... params) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i + 1 < params.length; i += 2) values.put(params[i], params[i + 1]);
		when(request.getServletPath()).thenReturn(servletPath);
		when(request.getRequestURI()).thenReturn(servletPath);
		when(request.getSession()).thenReturn(session);
		when(request.getRemoteAddr()).thenReturn("192.0.2.10");
		when(request.getParameter(anyString())).thenAnswer(a -> values.get(a.getArgument(0)));
		when(request.getParameterNames()).thenAnswer(a -> Collections.enumeration(values.keySet()));
		return request;
	}

	/** A session holding its attributes, logged in as user (null for none). */
	public static HttpSession session(String user) {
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
		JspWriter out = mock(JspWriter.class);
		doAnswer(a -> printed.append((String) a.getArgument(0)).append('\n')).when(out).println(anyString());
		doAnswer(a -> printed.append((String) a.getArgument(0))).when(out).print(anyString());
		return out;
	}

	/** The ControlInfo of a page behind the licence check: servletPath as "/module/page.jsp". */
	public static ControlInfo page(String servletPath, HttpSession session, String... params) throws Exception {
		return new ControlInfo(request(servletPath, session, params), response(), false);
	}

	/** Whether the posted input of the page is valid for the form (its identifier is "1"). */
	public static boolean valid(FormHandler form, ControlInfo ci) throws Exception {
		return form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1");
	}

	/** A form of a module's template, with the identifier "1". */
	public static FormHandler form(String template) throws Exception {
		return new FormHandler(ConfigFile.getValue("modulePath") + template, "commonSettings", null, "1");
	}

	/** The key of the first error a module's save method reports. */
	public static String error(ErrorMsgHandler errors) {
		return ((ErrorMsgHandler.Error) errors.getErrorVec().get(0)).error;
	}

	/** A file of the stand-in appliance's copy as text. */
	public static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}

	public static HttpServletResponse response() {
		return mock(HttpServletResponse.class);
	}

	/** Serves the web app at "/" (once per test run) and returns its base URL. */
	public static synchronized String serve() throws Exception {
		if (server == null) {
			server = new Server(0);
			WebAppContext context = new WebAppContext(System.getProperty("webapp.dir"), "/");
			context.setParentLoaderPriority(true);
			context.setAttribute("org.eclipse.jetty.containerInitializers",
					Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			context.addBean(new ServletContainerInitializersStarter(context), true);
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return "http://localhost:" + port;
	}

	/** The status, the Location header and the body of a GET (body null) or POST, no redirect followed. */
	public static String[] http(String path, String cookie, String body) throws Exception {
		return http(path, cookie, body, "application/x-www-form-urlencoded");
	}

	/** A POST of the fields (name, value, ...) and one file as the multipart field "file", as a browser uploads it. */
	public static String[] upload(String path, String cookie, String fileName, String content, String... fields) throws Exception {
		String body = "";
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body += "--XX\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		body += "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XX--\r\n";
		return http(path, cookie, body, "multipart/form-data; boundary=XX");
	}

	public static String[] http(String path, String cookie, String body, String contentType) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(serve() + path).openConnection();
		c.setRequestProperty("Content-Type", contentType);
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
			}
		}
		return new String[] { String.valueOf(c.getResponseCode()), c.getHeaderField("Location"),
				bytes.toString("UTF-8"), c.getHeaderField("Set-Cookie") };
	}
}
