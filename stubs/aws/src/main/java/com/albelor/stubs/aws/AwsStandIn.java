/*
 * Stand-in for AWS (EC2, IAM, CloudWatch) for running the manager on this machine.
 */
package com.albelor.stubs.aws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server on 127.0.0.1 that answers the EC2 and IAM Query requests and the CloudWatch
 * RPC v2 CBOR requests of the AWS SDK for Java v1. Each request must carry a SigV4 signature of
 * a key named in the seed; the EC2 state is kept per account and per region of the signature's
 * credential scope.
 */
public class AwsStandIn {

	private static final Pattern AUTH = Pattern.compile(
			"Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request,\\s*SignedHeaders=([^,]+),\\s*Signature=([0-9a-f]+)");

	private final int port;
	private final Properties seed = new Properties();
	private final Map<String, Ec2> ec2s = new HashMap<String, Ec2>();
	private final CloudWatch cloudWatch = new CloudWatch();
	private final String started = iso(new Date());
	private HttpServer server;

	/**
	 * @param port the port on 127.0.0.1, or 0 for any free port
	 * @param seed the seed file (credentials, regions, zones, images, key pairs, groups, subnets)
	 */
	public AwsStandIn(int port, File seed) throws IOException {
		this.port = port;
		try (InputStream in = new FileInputStream(seed)) {
			this.seed.load(in);
		}
	}

	/** Starts: java com.albelor.stubs.aws.AwsStandIn PORT SEED_FILE */
	public static void main(String[] args) throws IOException {
		new AwsStandIn(Integer.parseInt(args[0]), new File(args[1])).start();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The port listened on (the one chosen when 0 was given). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getRawPath();
		boolean cbor = path.contains("/operation/");
		Map<String, String> p = cbor ? null : form(new String(body, StandardCharsets.UTF_8));
		String action = cbor ? path.substring(path.lastIndexOf('/') + 1) : p.get("Action");
		boolean ec2 = !cbor && !"GetUser".equals(action);
		String requestId = UUID.randomUUID().toString();
		int status = 200;
		byte[] out;
		try {
			String[] caller = authenticate(exchange, body, ec2);
			if (cbor) {
				out = CloudWatch.cbor(cloudWatch.call(caller[1], action, CloudWatch.parse(body)));
			} else {
				X x = new X().o(action + "Response");
				if (ec2) {
					x.e("requestId", requestId);
					getEc2(caller[1], caller[3]).call(action, p, x);
				} else {
					getUser(caller, p.get("UserName"), x);
					x.o("ResponseMetadata").e("RequestId", requestId).c("ResponseMetadata");
				}
				out = x.c(action + "Response").bytes();
			}
		} catch (RuntimeException e) {
			Fault f = e instanceof Fault ? (Fault) e : new Fault("InvalidParameterValue", e.toString());
			status = f.status;
			if (cbor) {
				Map<String, Object> error = new LinkedHashMap<String, Object>();
				error.put("__type", f.code);
				error.put("message", f.getMessage());
				exchange.getResponseHeaders().set("x-amzn-query-error", f.code + ";Sender");
				out = CloudWatch.cbor(error);
			} else if (ec2) {
				out = new X().o("Response").o("Errors").o("Error").e("Code", f.code).e("Message", f.getMessage())
						.c("Error").c("Errors").e("RequestID", requestId).c("Response").bytes();
			} else {
				out = new X().o("ErrorResponse").o("Error").e("Type", "Sender").e("Code", f.code)
						.e("Message", f.getMessage()).c("Error").e("RequestId", requestId).c("ErrorResponse").bytes();
			}
		}
		exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
		if (cbor) {
			exchange.getResponseHeaders().set("Content-Type", "application/cbor");
			exchange.getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
		} else {
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		}
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * Checks the SigV4 signature against the seed's secret of the signing key.
	 * @return secret key, account id, IAM user name, region of the credential scope
	 */
	private String[] authenticate(HttpExchange exchange, byte[] body, boolean ec2) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher m = AUTH.matcher(auth == null ? "" : auth);
		String key = m.find() ? seed.getProperty("key." + m.group(1)) : null;
		if (key == null) {
			throw new Fault(ec2 ? "AuthFailure" : "InvalidClientTokenId", 403,
					"The security token included in the request is invalid.");
		}
		String[] caller = (key + ":" + m.group(3)).split(":");
		String query = exchange.getRequestURI().getRawQuery();
		String[] params = query == null ? new String[0] : query.split("&");
		Arrays.sort(params);
		StringBuilder request = new StringBuilder(exchange.getRequestMethod()).append('\n')
				.append(exchange.getRequestURI().getRawPath()).append('\n').append(String.join("&", params)).append('\n');
		for (String header : m.group(5).split(";")) {
			String value = String.join(",", exchange.getRequestHeaders().get(header));
			request.append(header).append(':').append(value.trim().replaceAll("\\s+", " ")).append('\n');
		}
		request.append('\n').append(m.group(5)).append('\n').append(hex(sha256(body)));
		String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
		String toSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope
				+ "\n" + hex(sha256(request.toString().getBytes(StandardCharsets.UTF_8)));
		// HMAC chain over date, region, service, "aws4_request" (the signing key), then over toSign
		byte[] signingKey = ("AWS4" + caller[0]).getBytes(StandardCharsets.UTF_8);
		for (String part : (scope + "/" + toSign).split("/", 5)) {
			signingKey = hmac(signingKey, part);
		}
		if (!hex(signingKey).equals(m.group(6))) {
			throw new Fault(ec2 ? "AuthFailure" : "SignatureDoesNotMatch", 403,
					"The request signature we calculated does not match the signature you provided.");
		}
		return caller;
	}

	/** The EC2 state of an account in a region, made from the seed on first use. */
	private Ec2 getEc2(String account, String region) {
		if (!Arrays.asList(seed.getProperty("regions", "").split(",")).contains(region)) {
			throw new Fault("AuthFailure", 403, "The region '" + region + "' is not enabled for this account.");
		}
		Ec2 ec2 = ec2s.get(account + "/" + region);
		if (ec2 == null) {
			ec2 = new Ec2(seed, region, account);
			ec2s.put(account + "/" + region, ec2);
		}
		return ec2;
	}

	/** IAM GetUser: the caller itself, root or a named user of its account. */
	private void getUser(String[] caller, String userName, X x) {
		boolean root = "root".equals(caller[2]);
		if (userName != null && !userName.equals(caller[2])) {
			throw new Fault("NoSuchEntity", 404, "The user with name " + userName + " cannot be found.");
		}
		x.o("GetUserResult").o("User");
		if (!root) {
			x.e("Path", "/").e("UserName", caller[2]);
		}
		x.e("UserId", root ? caller[1] : "AIDA" + hex(sha256(caller[2].getBytes(StandardCharsets.UTF_8))).substring(0, 17).toUpperCase())
				.e("Arn", "arn:aws:iam::" + caller[1] + (root ? ":root" : ":user/" + caller[2]))
				.e("CreateDate", started).c("User").c("GetUserResult");
	}

	private static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	static String iso(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] data) {
		StringBuilder b = new StringBuilder();
		for (byte d : data) {
			b.append(String.format("%02x", d));
		}
		return b.toString();
	}

	/** An AWS error: its code, HTTP status and message. */
	static class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;
		final int status;

		Fault(String code, String message) {
			this(code, 400, message);
		}

		Fault(String code, int status, String message) {
			super(message);
			this.code = code;
			this.status = status;
		}
	}

	/** Writes XML: o opens, c closes, e writes an element unless its value is null. */
	static class X {
		private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		X o(String tag) {
			b.append('<').append(tag).append('>');
			return this;
		}

		X c(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		X e(String tag, Object value) {
			if (value != null) {
				o(tag).b.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				c(tag);
			}
			return this;
		}

		byte[] bytes() {
			return b.toString().getBytes(StandardCharsets.UTF_8);
		}
	}
}
