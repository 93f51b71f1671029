/*
 * Fetches the update index and files over HTTP or HTTPS with Apache HttpClient, sending each
 * request as a POST under a base URL. The constructor builds one client, with timeouts, retries,
 * lax redirects and optional credentials, which readIndex and fetch share until close releases it.
 * fetch resumes a partial local file with a Range header when its modification time matches the
 * item, and deletes the file when a resume cannot be completed.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;


import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public final class HttpStore implements UpdateStore {

  /**
   * Always ends in a single slash, so file names and list.crc can be appended directly;
   * getLocation also returns it.
   */
  private String baseUrl;
  /**
   * Non-negative number sent in the X-RalriRo-Update header of every request.
   */
  private int point;
  private CloseableHttpClient client;
  private Random random = new Random();
  private Logger logger;

  private HttpStore(String url, int point) throws CreateStoreException {
    this(url, null, null, point, null);
  }

  public HttpStore(String url, String login, String password, int point, Integer timeout) throws CreateStoreException {
    if (url == null) {
      throw new CreateStoreException("Url not specify");
    }
    if (point < 0) {
      throw new CreateStoreException("Point must be positive");
    }
    // Appends a slash, then collapses any doubled slash not preceded by a colon: a/b and a/b/ both
    // become a/b/, while the scheme's :// is kept.
    this.baseUrl = (url + "/").replaceAll("([^:])//", "$1/");
    this.point = point;

    try {
      URL parsedUrl = new URL(url);
      // A null timeout means 120000 ms, used both for connecting and for waiting for data.
      RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout((timeout == null) ? 120000 : timeout)
        .setSocketTimeout((timeout == null) ? 120000 : timeout)
        .build();
      RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.<ConnectionSocketFactory>create().
        register("http", PlainConnectionSocketFactory.INSTANCE);

      Registry<ConnectionSocketFactory> registry = builder.register("https", SSLConnectionSocketFactory.getSocketFactory()).build();
      // This manager keeps a single connection, so each response body must be consumed or closed
      // before the next request; that is why the error branches call EntityUtils.consume.
      HttpClientConnectionManager clientConnectionManager = new BasicHttpClientConnectionManager(registry);
      // Failed requests are retried up to five times, but not once the request has been fully
      // sent, and redirects are followed even for POST.
      HttpClientBuilder clientBuilder = HttpClientBuilder.create()
        .setDefaultRequestConfig(requestConfig)
        .setConnectionManager(clientConnectionManager)
        .setUserAgent("Example updater/2.3.1")
        .setRetryHandler(new DefaultHttpRequestRetryHandler(5, false))
        .setRedirectStrategy(LaxRedirectStrategy.INSTANCE);

      int port;
      // getPort returns -1 when the url names no port, so the scheme default (443 for https) is
      // used and the credentials are scoped to the right host and port.
      if ((port = parsedUrl.getPort()) < 0) {
        port = parsedUrl.getDefaultPort();
      }
      // Credentials are set only when both login and password are given.
      if (login != null && password != null) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(parsedUrl.getHost(), port), new UsernamePasswordCredentials(login, password));
        clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
      this.client = clientBuilder.build();
    } catch (Exception ex) {
      throw new CreateStoreException(ex);
    }
    this.logger = Logger.getLogger("update");
  }


  @Override
  public final void fetch(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
    if (dest == null) {
      throw new NullPointerException();
    }

    long rangeBegin = 0;
    if (dest.exists()) {
      if (!dest.canWrite()) {
        throw new IOException("Can't write dest file: " + dest.getAbsolutePath());
      }

      // A local file with the item's mtime is treated as an earlier partial download, so a
      // 4000-byte file resumes at byte 4000. Otherwise the file is deleted, and the result of the
      // delete is only logged.
      if (dest.lastModified() == item.getMtime()) {
        rangeBegin = dest.length();
      } else {
        boolean lResult = dest.delete();
        logger.info("Found old file. Try to remove it. Success: " + lResult);
      }
    } else {
      // Any failure to create the file, including the IOException thrown just inside, leaves
      // through the catch as InvalidStoreException.
      try {
        if (!dest.createNewFile()) {
          throw new IOException("Can't create new file: " + dest.getAbsolutePath());
        }
      } catch (Exception ex) {
        throw new InvalidStoreException("Can't create new file: " + dest.getAbsolutePath(), ex);
      }
    }
    if (rangeBegin > 0) {
      logger.info("range begin=" + rangeBegin);
    }
    // Only spaces in the file name are encoded; the rnd parameter, from 0 to 9999999, makes each
    // request url differ.
    HttpPost post = new HttpPost(baseUrl + item.getFileName().replace(" ", "%20") + "?rnd=" + random.nextInt(10000000));
    post.addHeader(new BasicHeader("X-RalriRo-Update", "Pay-logic " + point));
    if (addInfo != null && !addInfo.isEmpty()) {
      post.addHeader(new BasicHeader("X-RalriRo-Progress", addInfo));
    }
    if (rangeBegin > 0) {
      post.addHeader(new BasicHeader("Range", "bytes=" + rangeBegin + "-"));
    }
    // Files other than .xml, .js, .sh and .properties are requested uncompressed; those four may
    // arrive with a content encoding.
    if (!dest.getName().matches(".*\\.xml$|.*\\.js$|.*\\.sh$|.*\\.properties$")) {
      post.addHeader(new BasicHeader("Accept-Encoding", "identity"));
    }
    HttpResponse response = client.execute(post);
    logger.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));
    boolean canPartialContent = true;
    Header contentEncoding;
    // A response with a content encoding other than identity cannot extend a partial file; it is
    // checked against the item size after reading.
    if ((contentEncoding = response.getFirstHeader("Content-encoding")) != null && !"identity".equals(contentEncoding.getValue())) {
      canPartialContent = false;
    }
    int resultCode = response.getStatusLine().getStatusCode();
    logger.debug("Response status code: " + resultCode);
    if (resultCode == 404) {
      EntityUtils.consume(response.getEntity());
      throw new RemoteFileNotFoundException(item.getFileName());
    } else if (resultCode == 416) {
      EntityUtils.consume(response.getEntity());
      logger.error("Get code: " + resultCode + ", delete file: " + dest.delete());
      throw new IOException("Error " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
    } else if (resultCode != 200 && (resultCode != 206 || rangeBegin <= 0)) {
      EntityUtils.consume(response.getEntity());
      throw new IOException("Error " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
    } else {
      // A 200 carries the whole file even if a range was sent, so writing restarts from the
      // beginning.
      if (resultCode == 200) {
        rangeBegin = 0;
      }

      HttpEntity entity = response.getEntity();
      int total = 0;
      if (entity != null) {
        InputStream input = entity.getContent();
        FileOutputStream fos = null;
        try {
          // Appends only when resuming with a 206; otherwise the stream truncates the file.
          fos = new FileOutputStream(dest, rangeBegin > 0);
          byte[] buf = new byte[10000];
          int len;
          while ((len = input.read(buf)) >= 0) {
            fos.write(buf, 0, len);
            total += len;
            if (listener != null) {
              // Reports the item size as the total and the bytes read in this call as progress,
              // which leaves out any resumed prefix.
              listener.onProgress(item.getFileName(), item.getSize(), total);
            }

          }
        } finally {
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException ignored) {
            }
          }
          if (input != null) {
            try {
              input.close();
            } catch (IOException ignored) {
            }
          }
        }
      }
      // total counts only this call's bytes: with an item size of 5000 and 3000 bytes from an
      // encoded response, the file is deleted and an IOException is thrown.
      if (!canPartialContent && item.getSize() > total) {
        boolean lResult = dest.delete();
        logger.error("Partial content for compressed files is not supported, delete file: " + lResult);
        throw new IOException("Partial content for compressed files is not supported");
      }
    }
  }

  @Override
  public final RemoteListInfo readIndex() throws IOException, RemoteFileNotFoundException {
    HttpPost post;
    (post = new HttpPost(this.baseUrl + "list.crc")).addHeader(new BasicHeader("X-RalriRo-Update", "Pay-logic " + this.point));
    HttpResponse response;
    if ((response = this.client.execute(post)).getStatusLine().getStatusCode() == 404) {
      EntityUtils.consume(response.getEntity());
      throw new RemoteFileNotFoundException(response.getStatusLine().toString());
    } else if (response.getStatusLine().getStatusCode() != 200) {
      EntityUtils.consume(response.getEntity());
      throw new IOException("Http error " + response.getStatusLine().getStatusCode());
    } else {
      String remoteData;
      // The body must be exactly three space-separated digit groups, so 12 3 456 gives
      // RemoteListInfo(12, 3, 456); a middle value beyond int range throws NumberFormatException.
      if ((remoteData = EntityUtils.toString(response.getEntity())) != null && !remoteData.isEmpty() && remoteData.matches("^(\\d+) (\\d+) (\\d+)$")) {
        String[] dt = remoteData.split(" ");
        return new RemoteListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
      } else {
        throw new IOException("Data not correct");
      }
    }
  }

  @Override
  public final String getLocation() {
    return this.baseUrl;
  }

  @Override
  public final void close() throws IOException {
    this.client.close();
  }
}
