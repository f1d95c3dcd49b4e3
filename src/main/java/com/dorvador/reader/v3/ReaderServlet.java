/*
 * Serves a document reader over HTTP. doGet passes every request to doPost, which splits the
 * request URI into context, servlet name and action. With no action it sends the HTML template
 * with its resource links filled in. "static" serves files from the classpath under
 * /META-INF/resources/ and records their time for conditional GETs. Any other action first gets
 * the permission, from the provider only when permission.check is set, and then either opens a
 * Render for the "file" parameter, answers from it and closes it, or passes edit actions to a
 * provider that is an OFDStorage. The constructor reads reader.properties and picks the provider;
 * init must run before any request, as it sets the cache and temp folders in Util and loads the
 * template.
 */
package com.dorvador.reader.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvador.reader.impl.EmptyRender;
import com.dorvador.reader.resource.OFDPersist;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.OFDResourceProxy;
import com.dorvador.reader.resource.OFDStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.commons.io.input.CharSequenceInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderServlet extends HttpServlet implements Const {

	private static final long serialVersionUID = 1L;
	private static Logger log = LoggerFactory.getLogger(ReaderServlet.class);

	private static final String STATIC_PATH = "/META-INF/resources/";
	private static final String TEMPLATE_HTML_NAME = "test3.html";

	private ServletContext context;
	/**
	 * Request URI to the time of the static resource last served at it, or -1 when that time could
	 * not be read; getLastModified reads it. A concurrent map, as request threads share it.
	 */
	private Map<String, Long> lastModified;
	/**
	 * Used in place of a resource time of -1, so such resources still get a date.
	 */
	private long startupTime;

	private Map<String, String> config;
	private OFDResource producer;
	private String appName, version;
	private String webRoot;
	private String imageType = "png";

	private String html;
	private File cache;

	/**
	 * Page widths from page.width, split on ';'. closest searches them assuming ascending order,
	 * e.g. "800;1000;1200" gives {800, 1000, 1200}.
	 */
	private int[] widths;
	private boolean showText;
	private boolean checkPerm;
	private Gson gson;
	private int thumbWidth;

	public ReaderServlet() {
		startupTime = System.currentTimeMillis();

		// load config
		config = Util.loadConfig(
				ReaderServlet.class.getResourceAsStream("/META-INF/reader.properties"));

		// content provider
		String provider = config.get("resource.provider");
		// A missing or empty resource.provider, or one Util.findAndNew gives null for, leaves
		// OFDResourceProxy as the provider.
		if (provider != null && provider.length() > 0) {
			producer = Util.findAndNew(provider, OFDResource.class);
		}
		if (producer == null) {
			producer = new OFDResourceProxy();
		}

		imageType = Util.value(config.get("result.image.type"), imageType);
		showText = Util.booleanValue(config.get("page.text.show"), true);
		checkPerm = Util.booleanValue(config.get("permission.check"), false);
		if (checkPerm) {
			log.debug("Check permission !");
		}
		// page.width must be present, as its value is split with no null check; each entry goes
		// through Util.intValue with 1000 as the fallback.
		String ws = config.get("page.width");
		String[] array = ws.split(";");
		widths = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			widths[i] = Util.intValue(array[i], 1000);
		}

		appName = config.get("app.name");
		version = config.get("app.version");
		log.info("Application version : {}", version);

		thumbWidth = Util.intValue(config.get("thumbnail.width"), 98);

		lastModified = new ConcurrentHashMap<>();
		// serializeNulls makes null values appear as null in the JSON, e.g. a parameter with no
		// values, or {"uid":null} from doEdit.
		gson = new GsonBuilder().serializeNulls().create();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		init(config.getServletContext());
	}

	/**
	 * Also callable directly with a context; it must run before realPath is used, as that reads
	 * this.context.
	 */
	public void init(ServletContext context) {
		this.context = context;

		// root
		webRoot = context.getRealPath("/");
		log.info("Application root path : {}", webRoot);

		// cache
		String dir = config.get("result.cache");
		// result.cache defaults to /WEB-INF/cache. A value under /WEB-INF resolves inside the web
		// app through getRealPath; any other value is used as it stands, e.g. "/data/cache".
		if (dir == null) {
			dir = "/WEB-INF/cache";
		}
		if (dir.startsWith("/WEB-INF")) {
			dir = context.getRealPath(dir);
		}
		cache = new File(dir);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		log.debug("Cache dir : {}", cache.getAbsolutePath());

		// Util reads its folders and periods from these static fields; init starts its jobs.
		Util.cacheDir = cache;
		// result.temp follows the same rule through realPath, with /WEB-INF/temp as the default.
		Util.tempDir = Util.mkdir(new File(realPath(Util.value(config.get("result.temp"), "/WEB-INF/temp"))));
		// getRealPath gives null when the app has no folder on disk, and then the Util root
		// folders are left unset.
		if (webRoot != null) {
			Util.webRoot = new File(webRoot);
			Util.webInf = new File(webRoot, "WEB-INF");
		}
		// The default period is one day in ms: 24 * 3600 * 1000 = 86,400,000.
		Util.clearPeriod = Util.longValue(config.get("result.clear.period"), 24 * 3600 * 1000L);
		Util.versionCount = Util.intValue(config.get("result.version.count"), 3);
		Util.init();

		// On failure html stays null; the error is only logged.
		try {
			html = IOUtils.toString(
					ReaderServlet.class.getResourceAsStream(STATIC_PATH + TEMPLATE_HTML_NAME),
					"UTF-8");
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Stops the Util jobs that init started.
	 */
	public void destroy() {
		Util.shutdown();
	}

	private String realPath(String dir) {
		return dir.startsWith("/WEB-INF") ? context.getRealPath(dir) : dir;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Repeated slashes are collapsed and the leading one dropped before splitting, e.g.
		// "/app//reader/image" gives ["app", "reader", "image"]: context "app", servlet "reader",
		// action "image".
		String uri = request.getRequestURI().replaceAll("/+", "/").substring(1);
		String[] array = uri.split("/");
		String context = array[0];
		// Only a URI whose first segment ends the context path is served; any other gets a warning
		// and an empty response.
		if (request.getContextPath().endsWith(context)) {
			String servlet = array.length > 1 ? array[1] : null;
			String action = array.length > 2 ? array[2] : null;
			if (action == null) {
				doStatic(request, response, servlet, TEMPLATE_HTML_NAME);
			} else if ("static".equals(action)) {
				// The name is everything after "static", with its leading slash, e.g.
				// ".../static/script/a.js" gives "/script/a.js"; doStatic collapses the doubled
				// slash.
				int index = uri.indexOf("static");
				if (index != -1) {
					String name = uri.substring(index + "static".length());
					doStatic(request, response, servlet, name);
				} else {
					log.warn("Find static action, but not find it's name");
				}
			} else {
				// The id is null when the request has no "file" parameter.
				String id = fileID(request);
				// Read permission is checked before any action, so info, images and edits all need
				// it.
				OFDResource.Permission perm = check(request);
				if (!perm.canRead()) {
					sendError(response, STATUS_FORBIDDEN, "Refuse Read");
				} else {
					try {
						doAction(request, response, action, id, perm);
					} catch (FileNotFoundException e) {
						log.debug(e.getMessage());
						sendError(response, STATUS_NOT_FOUND, "Not Found");
					}
				}
			}
		} else {
			log.warn("RequestURI is {}, but not start with ContextPath {}", uri, context);
		}
	}

	@Override
	protected long getLastModified(HttpServletRequest req) {
		String name = req.getRequestURI();
		Long v = lastModified.get(name);
		if (v != null) {
			// -1 marks a resource whose time could not be read; startup time stands in so
			// conditional GETs still get a usable date. HTTP dates hold whole seconds, so the time is
			// cut to the second, or an If-Modified-Since echoing it would never give 304.
			v = ((v.longValue() == -1L) ? startupTime : v.longValue()) / 1000 * 1000;
			log.debug("{} last modified {}", name, v);
			return v;
		} else {
			// HttpServlet answers -1 here, meaning no date.
			return super.getLastModified(req);
		}
	}

	private void doStatic(HttpServletRequest request, HttpServletResponse response, String servlet,
			String name) throws IOException {
		log.debug("Process static file {}", name);

		if (name.equals(TEMPLATE_HTML_NAME)) {
			sendIndex(request, response, servlet);
		} else {
			// E.g. "/script/a.js" gives "/META-INF/resources//script/a.js", collapsed to
			// "/META-INF/resources/script/a.js".
			String path = (STATIC_PATH + name).replaceAll("/+", "/");
			URL url = ReaderServlet.class.getResource(path);
			if (url == null) {
				log.debug("{} not found", name);
				sendError(response, HttpServletResponse.SC_NOT_FOUND, "Not found " + name);
			} else {
				String protocol = url.getProtocol().toLowerCase();
				long time = -1;
				// A file URL takes the file time. A jar URL takes the entry time, which ZipEntry
				// gives as -1 when unknown. Any other protocol keeps -1.
				if (protocol.equals("file")) {
					try {
						File file = new File(url.toURI());
						time = file.lastModified();
					} catch (URISyntaxException e) {
						log.error(e.getMessage(), e);
					}
				} else if (protocol.equals("jar")) {
					URLConnection con = url.openConnection();
					ZipEntry ze = ((JarURLConnection) con).getJarEntry();
					if (ze != null) {
						time = ze.getTime();
					}
				} else {
					log.warn("Why {} protocol is {}", name, protocol);
				}
				// Stored under the request URI, which getLastModified looks up on later requests.
				lastModified.put(request.getRequestURI(), time);

				// Resources whose type the container does not know go out as
				// application/octet-stream.
				String mime = context.getMimeType(name);
				if (mime == null) {
					mime = "application/octet-stream";
				}
				log.debug("{} mime is {}", name, mime);
				response.setContentType(mime);
				sendStream(response, url.openStream());
			}
		}
	}

	/**
	 * Appends the pieces then one newline; no pieces appends nothing. A null piece is appended as
	 * "null" by StringBuilder.
	 */
	private void line(StringBuilder sb, String... text) {
		if (text == null || text.length == 0) {
			return;
		}
		for (String v : text) {
			sb.append(v);
		}
		sb.append("\n");
	}

	private void sendIndex(HttpServletRequest request, HttpServletResponse response, String servlet)
			throws IOException {
		response.setCharacterEncoding("UTF-8");
		response.setContentType(context.getMimeType(TEMPLATE_HTML_NAME));

		String appURL = request.getScheme() + "://" + request.getServerName() + ":"
				+ request.getServerPort() + request.getContextPath() + "/";
		if (servlet == null) {
			servlet = "";
		} else if (!servlet.endsWith("/")) {
			servlet = servlet + "/";
		}
		String path = appURL + servlet + "static" + "/";
		// The host and context come from the request, so they are escaped before going into
		// single-quoted attributes.
		String href = escapeAttribute(path);
		Map<String, Object> map = parameter(request);
		StringBuilder b = new StringBuilder();
		line(b, "<title>", appName, " V", version, "</title>");
		line(b, "<link rel='icon' href='", href, "image/ofd_64.ico' type='image/x-icon' />");
		line(b, "<link rel='shortcut icon' href='", href, "image/ofd_64.ico' type='image/x-icon' />");
		line(b, "<script type='text/javascript' src='", href, "script/jquery-1.12.4.min.js'></script>");
		String bootstrap = "bootstrap/3.3.5/";
		line(b, "<link rel='stylesheet' type='text/css' href='", href, bootstrap,
				"css/bootstrap.min.css' />");
		line(b, "<script type='text/javascript' src='", href, bootstrap,
				"js/bootstrap.min.js'></script>");
		line(b, "<!--[if lt IE 9]>");
		line(b, "<script type='text/javascript' src='", href, bootstrap, "../html5shiv.js'></script>");
		line(b, "<script type='text/javascript' src='", href, bootstrap,
				"../respond.min.js'></script>");
		line(b, "<script type='text/javascript' src='", href, bootstrap,
				"../css3-mediaqueries.js'></script>");
		line(b, "<![endif]-->");
		line(b, "<script type='text/javascript'>");
		line(b, "window.Servlet={name:", gson.toJson(servlet), ",", "folder:", gson.toJson(path), "," , "server:" , gson.toJson(appURL), "};");

		// param holds every request parameter: a single value as a string, repeated values as an
		// array.
		line(b, "var param=", gson.toJson(map), ";");

		line(b, "</script>");
		line(b, "<script type='text/javascript' src='", href, "script/reader-core-3.0.0.js'></script>");
		String ztree = "zTree_v3/";
		line(b, "<link rel='stylesheet' type='text/css' href='", href, ztree, "zTreeStyle.css' />");
		line(b, "<script type='text/javascript' src='", href, ztree, "jquery.ztree.core.min.js'></script>");
		line(b, "<script type='text/javascript' src='", href, "script/jquery.fullscreen-1.1.5.min.js'></script>");
		line(b, "<link rel='stylesheet' type='text/css' href='", href, "style/reader-ui.css' />");
		line(b, "<script type='text/javascript' src='", href, "script/reader-ui-3.0.0.js'></script>");

		// String.replace fills every "<Resources/>" in the template with the built block.
		sendStream(response, new CharSequenceInputStream(html.replace("<Resources/>", b.toString()), "UTF-8"));
	}

	/**
	 * Example: "a'b&c" becomes "a&#39;b&amp;c".
	 */
	private static String escapeAttribute(String v) {
		StringBuilder sb = new StringBuilder(v.length());
		for (char c : v.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private Map<String, Object> parameter(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<>();
		Enumeration<?> en = request.getParameterNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			String[] vs = request.getParameterValues(name);
			// No values gives a null entry, which serializeNulls keeps in the JSON.
			if (vs == null) {
				map.put(name, null);
			} else {
				if (vs.length == 1) {
					map.put(name, vs[0]);
				} else {
					map.put(name, vs);
				}
			}
		}
		return map;
	}

	private String fileID(HttpServletRequest request) {
		return request.getParameter("file");
	}

	private int page(HttpServletRequest request) {
		return intValue(request, "page");
	}

	/**
	 * Only "true", in any case, gives true; a missing parameter gives false.
	 */
	private boolean booleanValue(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		return Boolean.valueOf(v);
	}

	/**
	 * Parsed as a float and truncated, so "2.7" gives 2. A missing parameter throws
	 * NullPointerException and text that is not a number throws NumberFormatException.
	 */
	private int intValue(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		return Float.valueOf(v).intValue();
	}

	private float floatValue(HttpServletRequest request, String name) {
		return Float.valueOf(request.getParameter(name));
	}

	/**
	 * The image action passes -1, which closest turns into the smallest width.
	 */
	private int width(HttpServletRequest request, int def) {
		return Util.intValue(request.getParameter("width"), def);
	}

	/**
	 * Each action opens its own Render and closes it in a finally block.
	 */
	private Render newRender(String id) throws IOException {
		Render render = Util.render(producer, id, -1L);
		// A render that could not be made is answered like a missing document.
		if (render == EmptyRender.SINGLE) {
			throw new FileNotFoundException("Not found " + id);
		}
		return render;
	}

	/**
	 * Without permission.check every action is allowed; with it the provider gets the file id and
	 * every request parameter.
	 */
	private OFDResource.Permission check(HttpServletRequest request) {
		OFDResource.Permission perm = OFDResource.Permission.ALLOW_ALL;
		if (checkPerm) {
			perm = producer.check(fileID(request), parameter(request));
		}
		return perm;
	}

	/**
	 * Order matters: "image" with a dpi parameter and "search" with a uid are tested before their
	 * plain forms. Prepare and clear compare "/" + act, so those constants start with a slash. An
	 * action matching nothing goes to doRender.
	 */
	private void doAction(HttpServletRequest request, HttpServletResponse response, String act,
			String id, OFDResource.Permission perm) throws IOException {
		if ("info".equals(act)) {
			doInfo(request, response, id);
		} else if ("image".equals(act) && request.getParameter(PARAM_DPI) != null) {
			doDpiImage(request, response, id, 0);
		} else if (ACTION_PRINT.equals(act)) {
			doDpiImage(request, response, id, 1);
		} else if ("image".equals(act)) {
			doImage(request, response, id, closest(width(request, -1)));
		} else if ("text".equals(act)) {
			// Text is answered with an empty list when page.text.show is off or copying is
			// refused.
			if (showText && perm.canCopy()) {
				doText(request, response, id);
			} else {
				send(request, response, "[]");
			}
		} else if ("outline".equals(act)) {
			doOutline(request, response, id);
		} else if ("search".equals(act) && request.getParameter("uid") != null) {
			doSearchPage(request, response, id);
		} else if ("search".equals(act)) {
			doSearch(request, response, id);
		} else if ("down".equals(act)) {
			if (perm.canDownload()) {
				doDownload(response, id);
			} else {
				sendError(response, STATUS_FORBIDDEN, "Refuse Download");
			}
		} else if ("thumb".equals(act)) {
			doImage(request, response, id, thumbWidth);
		} else if (ACTION_PREPARE.equals("/" + act)) {
			// Renders the document at the configured widths and image type; the answer is an empty
			// object.
			Util.ready(producer, new String[] { id }, widths, imageType);
			send(request, response, "{}");
		} else if (ACTION_CLEAR.equals("/" + act)) {
			Util.clearCache();
			Util.clearMarkedImage();
			send(request, response, "{}");
		} else if (producer instanceof OFDStorage && isEdit(act)) {
			doEdit(request, response, act, id, (OFDStorage) producer);
		} else if (isEdit(act)) {
			sendRet(request, response, Alter.Ret.NOT_STORAGE);
		} else {
			doRender(request, response, act, id);
		}
	}

	private static boolean isEdit(String act) {
		return "paint".equals(act) || "delAnnot".equals(act) || "result".equals(act)
				|| "modify".equals(act) || "annot".equals(act) || "listSig".equals(act)
				|| "addSig".equals(act) || "delSig".equals(act);
	}

	/** Render features: annotation, link, signature, verify, area, customTag, permission, watermark. */
	private void doRender(HttpServletRequest request, HttpServletResponse response, String act,
			String id) throws IOException {
		// An action doRender does not know writes nothing, leaving an empty response.
		Render render = newRender(id);

		try {
			if ("annotation".equals(act)) {
				send(request, response, render.annotation(page(request)));
			} else if ("link".equals(act)) {
				send(request, response, render.link(page(request)));
			} else if ("signature".equals(act)) {
				send(request, response, render.signature());
			} else if ("verify".equals(act)) {
				send(request, response, gson.toJson(render.verify(request.getParameter("sid"))));
			} else if ("area".equals(act)) {
				setJSONHeader(response);
				render.area(response.getOutputStream(), page(request), floatValue(request, "x"),
						floatValue(request, "y"), floatValue(request, "w"), floatValue(request, "h"));
			} else if ("customTag".equals(act)) {
				send(request, response, render.customTag());
			} else if ("permission".equals(act)) {
				send(request, response, render.permission());
			} else if ("watermark".equals(act)) {
				send(request, response, gson.toJson(render.watermark(new File(Util.webRoot, "temp").getPath())));
			}
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	/** Edit jobs: they need an OFDStorage provider, the seal actions also an OFDPersist. */
	private void doEdit(HttpServletRequest request, HttpServletResponse response, String act,
			String id, OFDStorage storage) throws IOException {
		// "data" is passed on its own, so it is removed from the extra parameters.
		String user = request.getParameter(PARAM_USER);
		String data = request.getParameter("data");
		Map<String, Object> extra = parameter(request);
		extra.remove("data");
		// "result" is answered from its uid before any version is looked up.
		if ("result".equals(act)) {
			sendRet(request, response, Alter.result(request.getParameter("uid")));
			return;
		}
		// A missing or non-positive version is replaced by the provider's current one, except for
		// the seal actions. E.g. no "version" parameter gives -1, then info(id).version().
		long version = Util.longValue(request.getParameter("version"), -1L);
		if (version <= 0 && !act.endsWith("Sig")) {
			version = producer.info(id).version();
		}
		String uid = null;
		if ("paint".equals(act)) {
			uid = Alter.paint(producer, storage, id, version, data);
		} else if ("delAnnot".equals(act)) {
			uid = Alter.delAnnot(producer, storage, id, version, page(request),
					request.getParameter("aid"), extra);
		} else if ("modify".equals(act)) {
			uid = Modifier.modify(request.getParameter("xat"), data, producer, storage, id, version, extra);
		} else if (!(producer instanceof OFDPersist) && act.endsWith("Sig")) {
			sendRet(request, response, Alter.Ret.NOT_STORAGE);
			return;
		} else {
			SCP scp = new SCP(producer, storage,
					producer instanceof OFDPersist ? (OFDPersist) producer : null);
			if ("annot".equals(act)) {
				uid = scp.annot(id, version, data, extra);
			} else if ("listSig".equals(act)) {
				send(request, response, gson.toJson(scp.listSig(user, extra)));
			} else if ("addSig".equals(act)) {
				OFDResource.Result sig = new OFDResource.Result(
						new ByteArrayInputStream(Util.value(data, "").getBytes("UTF-8")));
				send(request, response, gson.toJson(scp.addSig(
						new SCP.Sig(request.getParameter("id"), sig), user, extra)));
			} else {
				send(request, response, gson.toJson(scp.delSig(request.getParameter("sid"), user, extra)));
			}
			// The seal actions have already answered; only "annot" falls through to the uid reply.
			if (!"annot".equals(act)) {
				return;
			}
		}
		// Answers {"uid": ...} for paint, delAnnot, modify and annot.
		send(request, response, gson.toJson(Collections.singletonMap("uid", uid)));
	}

	private void sendRet(HttpServletRequest request, HttpServletResponse response, Alter.Ret ret)
			throws IOException {
		Map<String, Object> map = new HashMap<>();
		ret.fill(map);
		send(request, response, gson.toJson(map));
	}

	private void doOutline(HttpServletRequest request, HttpServletResponse response, String id)
			throws IOException {
		Render render = newRender(id);

		try {
			send(request, response, render.outline());
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	/**
	 * Sends the provider's stream for its current version directly; a null result gives a
	 * not-found answer in replyDownload.
	 */
	private void doDownload(HttpServletResponse response, String id) throws IOException {
		OFDResource.Info info = producer.info(id);
		String name = info.name();
		long size = info.size();
		long version = info.version();

		OFDResource.Result result = producer.fetch(id, version);

		InputStream in = null;
		if (result != null) {
			in = result.stream();
		}
		replyDownload(response, in, name, size);
	}

	private void doSearch(HttpServletRequest request, HttpServletResponse response, String id)
			throws IOException {
		Render render = newRender(id);

		try {
			setJSONHeader(response);
			// "_f" is the text, "page" the start page and "_c" the count; "_e" set to true passes
			// flag 1, otherwise 0.
			render.search(response.getOutputStream(), request.getParameter("_f"), page(request),
					intValue(request, "_c"), booleanValue(request, "_e") ? 1 : 0,
					request.getParameter(PARAM_USER));
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	private void doSearchPage(HttpServletRequest request, HttpServletResponse response, String id)
			throws IOException {
		Render render = newRender(id);

		try {
			setJSONHeader(response);
			render.search(response.getOutputStream(), request.getParameter("uid"),
					intValue(request, "index"), request.getParameter(PARAM_USER));
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	/** state 0 is a plain image at the dpi, 1 an image for printing. */
	private void doDpiImage(HttpServletRequest request, HttpServletResponse response, String id,
			int state) throws IOException {
		Render render = newRender(id);

		try {
			// The dpi comes from the PARAM_DPI parameter; state is 0 for a plain image or 1 for
			// printing.
			send(request, response, render.image(page(request), imageType, intValue(request, PARAM_DPI), state), imageType);
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	private void doText(HttpServletRequest request, HttpServletResponse response, String id)
			throws IOException {
		Render render = newRender(id);

		try {
			send(request, response, render.text(page(request)));
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	private void doImage(HttpServletRequest request, HttpServletResponse response, String id,
			int width) throws IOException {
		Render render = newRender(id);

		try {
			send(request, response, render.image(page(request), width, imageType), imageType);
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	private void doInfo(HttpServletRequest request, HttpServletResponse response, String id)
			throws IOException {
		Render render = newRender(id);

		try {
			send(request, response, render.info());
		} finally {
			IOUtils.closeQuietly(render);
		}
	}

	/**
	 * Clamps to the first and last widths, else returns the first width greater than the request.
	 * With {800, 1000, 1200}: 500 gives 800, 1300 gives 1200, 900 gives 1000. A request equal to
	 * an entry moves on to the next one, so 1000 gives 1200; only the last entry is returned for
	 * itself, through the final return.
	 */
	private int closest(int width) {
		int length = widths.length;
		if (width < widths[0]) {
			return widths[0];
		}
		if (width > widths[length - 1]) {
			return widths[length - 1];
		}
		for (int i = 0; i < length; i++) {
			if (width - widths[i] < 0) {
				return widths[i];
			}
		}
		return widths[length - 1];
	}

	/**
	 * The body is "code:message" through the writer, so it must come before anything opens the
	 * output stream, which the servlet API forbids mixing with the writer.
	 */
	private void sendError(HttpServletResponse response, int code, String message)
			throws IOException {
		response.setStatus(code);
		PrintWriter writer = response.getWriter();
		writer.write(code + ":" + message);
		writer.flush();
	}

	/**
	 * AutoCloseInputStream closes the input at its end. Closing the output commits the response,
	 * so nothing can be written after.
	 */
	private void sendStream(HttpServletResponse response, InputStream in) throws IOException {
		OutputStream out = response.getOutputStream();
		try {
			IOUtils.copy(new AutoCloseInputStream(in), out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * The length comes from the provider's Info, not from the stream. URLEncoder turns spaces into
	 * "+" and leaves "*", so both are replaced, e.g. "a b*.ofd" becomes "a%20b%2A.ofd".
	 */
	private void replyDownload(HttpServletResponse response, InputStream in, String name, long size) throws IOException {
		if (in == null) {
			sendError(response, STATUS_NOT_FOUND, "Not Found");
		} else {
			// The file name is percent-encoded as UTF-8 (RFC 5987) so that non-ASCII names fit in
			// the header.
			response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
					+ URLEncoder.encode(name, "UTF-8").replace("+", "%20").replace("*", "%2A"));
			response.setContentType("application/octet-stream; charset=UTF-8");
			response.setContentLength((int) size);
			sendStream(response, in);
		}
	}

	private void setJSONHeader(HttpServletResponse response) {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/json; charset=UTF-8");
	}

	/**
	 * A null stream means the render's file is not ready yet, so the client is told to retry.
	 */
	private void send(HttpServletRequest request, HttpServletResponse response, InputStream image,
			String type) throws IOException {
		if (image == null) {
			sendError(response, STATUS_RETRY_WITH, "Retry");
		} else {
			response.setContentType("image/" + type);
			sendStream(response, image);
		}
	}

	private void send(HttpServletRequest request, HttpServletResponse response, InputStream json)
			throws IOException {
		if (json == null) {
			sendError(response, STATUS_RETRY_WITH, "Retry");
		} else {
			setJSONHeader(response);
			sendStream(response, json);
		}
	}

	/**
	 * A null string sends an empty body; any other string is trimmed.
	 */
	private void send(HttpServletRequest request, HttpServletResponse response, String json)
			throws IOException {
		setJSONHeader(response);
		PrintWriter writer = response.getWriter();
		writer.write(json == null ? "" : json.trim());
		writer.flush();
	}

	/**
	 * Prints the request's path parts to standard output.
	 */
	void debug(HttpServletRequest request) {
		String path = request.getContextPath();
		String basePath = request.getScheme() + "://" + request.getServerName() + ":"
				+ request.getServerPort() + path + "/";
		System.out.println("basePath:" + basePath);
		System.out.println("getContextPath:" + request.getContextPath());
		System.out.println("getServletPath:" + request.getServletPath());
		System.out.println("getPathInfo:" + request.getPathInfo());
		System.out.println("getRequestURI:" + request.getRequestURI());
		System.out.println("getRequestURL:" + request.getRequestURL());
		System.out.println("getQueryString:" + request.getQueryString());
		System.out.println("-------------------------------");
	}
}
