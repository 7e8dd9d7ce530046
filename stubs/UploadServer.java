// 替身：代替开户系统的照片上传服务器和日志服务器 logs.example，只在本机运行。
// HTTP 127.0.0.1:8088 收照片（myFiles, picType）；HTTPS 127.0.0.1:443 的 /uploadlog/ 收日志（myFiles, mobile）。
// 收到的文件存在 target/uploads/。运行：java stubs/UploadServer.java
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class UploadServer {

	static final Path DIR = Paths.get("target/uploads");

	public static void main(String[] args) throws Exception {
		Files.createDirectories(DIR);
		HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		photos.createContext("/", ex -> answer(ex, photo(parts(ex))));
		photos.start();

		char[] pass = "sjkhlogs".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/logs.p12"), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer logs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		logs.setHttpsConfigurator(new HttpsConfigurator(ssl));
		logs.createContext("/uploadlog/", ex -> answer(ex, log(parts(ex))));
		logs.start();
		System.out.println("UploadServer ready");
	}

	// 照片：存文件，回答存了什么
	static String photo(Map<String, String[]> p) throws IOException {
		String[] file = p.get("myFiles");
		if (file == null || file[0] == null) {
			return "{\"errorNo\":1,\"errorInfo\":\"没有收到照片\"}";
		}
		String type = p.containsKey("picType") ? p.get("picType")[1] : "";
		Files.write(DIR.resolve(Paths.get(file[0]).getFileName()), file[1].getBytes(StandardCharsets.ISO_8859_1));
		return "{\"errorNo\":0,\"fileType\":\"" + json(type) + "\",\"fileName\":\"" + json(file[0]) + "\",\"size\":" + file[1].length() + "}";
	}

	// 日志：追加到该手机号的日志
	static String log(Map<String, String[]> p) throws IOException {
		String[] file = p.get("myFiles");
		String[] mobile = p.get("mobile");
		if (file == null || mobile == null) {
			return "{\"errorNo\":2,\"errorInfo\":\"缺少日志文件或手机号\"}";
		}
		Files.write(DIR.resolve(mobile[1].replaceAll("[^0-9A-Za-z]", "_") + ".log"), file[1].getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "{\"resMap\":{\"errorNo\":0,\"fileType\":\"0\",\"mobile\":\"" + json(mobile[1]) + "\",\"size\":" + file[1].length() + "}}";
	}

	// multipart 各部分：名字 -> {文件名, 内容}，按 ISO-8859-1 保留原字节
	static Map<String, String[]> parts(HttpExchange ex) throws IOException {
		Map<String, String[]> p = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type == null || !type.contains("boundary=")) {
			return p;
		}
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int end = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (end < 0 || name < 0 || name > end) {
				continue;
			}
			String head = part.substring(0, end);
			int file = head.indexOf("filename=\"");
			String fileName = file < 0 ? null : utf8(head.substring(file + 10, head.indexOf('"', file + 10)));
			String value = part.substring(end + 4, part.length() - 2);
			p.put(head.substring(name + 6, head.indexOf('"', name + 6)), new String[] { fileName, file < 0 ? utf8(value) : value });
		}
		return p;
	}

	static String utf8(String s) {
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static void answer(HttpExchange ex, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
