/*
 * Talks to the benchmark result and licensing web services over HttpURLConnection and reports
 * failures as ERROR OnlineResult values rather than as exceptions. Request URLs are built by
 * createUrl from baseUrl, a product-specific path and filtered, encoded query parameters. GETs go
 * through doGet, POST bodies through the two writeToConnection overloads, and all of them read
 * replies with readResponse. Submitting a result chains calls: validate, upload the zip as
 * multipart only when validation reports ERROR, then validate again. License validation either
 * GETs from baseUrl or POSTs JSON to a fixed endpoint, whose reply parseLicenseValidationResponse
 * turns into the XML that ParserUtil reads.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.ApiContext;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.online.LicenseCreationResult;
import com.nornetec.choros.model.online.LicenseCreationStatus;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.LicenseValidationWrapper;
import com.nornetec.choros.model.online.OnlineResult;
import com.nornetec.choros.model.online.OnlineStatusType;
import com.nornetec.choros.model.online.UrlParameter;
import com.nornetec.choros.model.online.UrlParameterType;
import com.nornetec.choros.model.online.VersionCheckResult;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResponse;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResult;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.ParserUtil;
import com.google.common.collect.ImmutableList;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("onlineService")
public class OnlineServiceImpl implements OnlineService {
	/**
	 * Each base URL ends with a slash because the path constants below are appended to it
	 * directly.
	 */
	public static final String PRODUCTION_URL = "https://www.benchmark-results.example/";

	public static final String DEVELOPMENT_URL = "http://benchmark-dev.example/";

	public static final String LOCAL_URL = "http://localhost:8800/";

	/**
	 * Milliseconds, so 60000 is one minute; it is applied as both connect and read timeout on
	 * every request this class opens.
	 */
	public static final int HTTP_TIMEOUT = 60000;

	private static final Logger logger = LoggerFactory.getLogger(OnlineServiceImpl.class);

	// paths
	private static final String RESULT_VALIDATION_URL = "proxycon/api/v0001/%s/benchmarkRun";

	/**
	 * Each path holds one %s, which String.format fills with the current product's short name.
	 */
	private static final String RESULT_SUBMIT_URL = "receiver/%s";

	private static final String LICENSE_VALIDATION_URL = "messaging/%s/activate_key_new";

	private static final String VERSION_CHECK_URL = "messaging/%s/application_update";

	private static final String TIME_SPY_LICENSE_FETCH_URL = "messaging/%s/fetch_time_spy_key";

	private static final String PORT_ROYAL_LICENSE_FETCH_URL = "messaging/%s/fetch_port_royal_key";

	private static final String LINE_END = "\r\n";

	private static final String TWO_HYPHENS = "--";

	/**
	 * The same boundary string goes into the Content-Type header and into the body delimiters
	 * written by the multipart writeToConnection, so the two must stay in step.
	 */
	private static final String BOUNDARY = "*****";

	/**
	 * Caps each read chunk of the upload at 1048576 bytes.
	 */
	private static final int MAX_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Root for every request except the fixed-endpoint validateKey. It is chosen in the
	 * constructor, can be replaced through setBaseUrl, and must end with a slash because paths are
	 * concatenated without one.
	 */
	private String baseUrl;

	/**
	 * Query filter for createUrl: validation sends only these three types and drops any other
	 * supplied parameter.
	 */
	private static final ImmutableList<UrlParameterType> VALIDATION_PARAMETERS = ImmutableList
			.of(UrlParameterType.RESULT_UUID, UrlParameterType.STEAM_AUTH_TICKET, UrlParameterType.LOCALE);

	/**
	 * Upload sends these five types; RESULT_UUID is not among them, so it reaches only the
	 * validation calls.
	 */
	private static final ImmutableList<UrlParameterType> SUBMIT_PARAMETERS = ImmutableList
			.of(UrlParameterType.HIDE, UrlParameterType.STEAM_AUTH_TICKET, UrlParameterType.NAME, UrlParameterType.KEY,
					UrlParameterType.LOCALE);

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case; any other
	 * value, or no property at all, selects the production URL.
	 */
	public OnlineServiceImpl() {
		// -Dchoros.online.local=true points the services at the stand-in on this machine.
		this.baseUrl = Boolean.getBoolean("choros.online.local") ? LOCAL_URL : PRODUCTION_URL;
	}

	/**
	 * Spring runs this on a separate thread when it is called through the bean proxy, so the
	 * outcome reaches the caller only through the listener; with a null listener the result is
	 * discarded.
	 */
	@Override
	@Async
	public void submitResult(InputStream inputStream, List<UrlParameter> parameters,
			ResultValidationListener listener, ApiContext apiContext) {
		// Validation runs first so that a run the server already knows is not posted a second
		// time.
		ResultValidationResult result = validateResult(parameters);

		if (result.getOnlineResult().getStatus() == OnlineStatusType.ERROR) {
			// Result has not been submitted yet, so submit it now
			result = postResult(inputStream, parameters);

			// Re-validation fetches the landing URL and details that the upload reply does not
			// carry; if the upload fails, the upload result, with an empty UUID and no response
			// object, goes to the listener instead.
			if (postWasSuccess(result.getOnlineResult())) {
				result = validateResult(parameters);
			}
		}

		if (listener != null) {
			listener.resultValidated(apiContext, result);
		}
	}

	/**
	 * Needs both a readable HTTP reply and a status of "ok" in its XML body; a readable reply with
	 * any other status counts as failure.
	 */
	private boolean postWasSuccess(OnlineResult onlineResult) {
		return onlineResult.getStatus() == OnlineStatusType.OK && ParserUtil
				.parseStatusFromXmlResponse(onlineResult.getResponse()).equals("ok");
	}

	/**
	 * Blocking twin of submitResult; unlike it, this re-validates whenever the upload reply was
	 * readable, without checking the XML status.
	 */
	@Override
	public ResultValidationResult submitResultSynchronized(InputStream inputStream, List<UrlParameter> parameters) {
		ResultValidationResult result = validateResult(parameters);

		if (result.getOnlineResult().getStatus() == OnlineStatusType.ERROR) {
			// Result has not been submitted yet, so submit it now
			result = postResult(inputStream, parameters);

			if (result.getOnlineResult().getStatus() == OnlineStatusType.OK) {
				result = validateResult(parameters);
			}
		}

		return result;
	}

	@Override
	public ResultValidationResult validateResult(List<UrlParameter> parameters) {
		// Null when no RESULT_UUID parameter is supplied; the value is passed through to the
		// result unchanged.
		String resultUuid = getUrlParameter(parameters, UrlParameterType.RESULT_UUID);

		String url = createUrl(
				this.baseUrl + String.format(RESULT_VALIDATION_URL, ApplicationData.getProduct().getShortName()),
				parameters, VALIDATION_PARAMETERS);
		OnlineResult onlineResult = null;
		URL urlObj = null;
		String landingUrl = "";
		// The regex drops everything from the first question mark on, so query values such as the
		// auth ticket stay out of the log.
		logger.debug("validating result with url {}", url.replaceAll("\\?.*", ""));
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException mue) {
			logger.error("url not valid", mue);
			onlineResult = new OnlineResult(OnlineStatusType.ERROR, mue.getMessage());
		}

		ResultValidationResponse validationResponse = null;

		if (urlObj != null) {
			// A 404 is expected for runs not uploaded yet, so show404Error is false to keep it out
			// of the error log.
			onlineResult = doGet(urlObj, false);

			if (onlineResult.getStatus() == OnlineStatusType.OK) {
				// A null deserialization is turned into ERROR, which the submit methods treat the
				// same as "not uploaded yet".
				validationResponse = JsonUtil.deserialize(onlineResult.getResponse(), ResultValidationResponse.class);

				if (validationResponse == null) {
					onlineResult = new OnlineResult(OnlineStatusType.ERROR, "Result not found");
				} else {
					landingUrl = validationResponse.getLandingUri();
				}

			}
		}

		// landingUrl stays empty unless a response object was parsed.
		return new ResultValidationResult(onlineResult, resultUuid, landingUrl, validationResponse);
	}

	@Override
	public LicenseValidationResult validateKey(final String licenseKey, final List<UrlParameter> parameters) {
		LicenseValidationResult result = new LicenseValidationResult();

		OnlineResult onlineResult = null;
		URL urlObj = null;
		String url = createUrl(
			this.baseUrl + String.format(LICENSE_VALIDATION_URL, ApplicationData.getProduct().getShortName()),
			parameters, null);

		logger.debug("validating licensekey with url {}", url.replaceAll("\\?.*", ""));
		try {
			urlObj = new URL(url);
			onlineResult = doGet(urlObj, true);
			ParserUtil.parseLicenseValidation(result, onlineResult.getResponse());
		} catch (Exception mue) {
			logger.error("Problem with online validation: {}", mue.getMessage());
			onlineResult = new OnlineResult(OnlineStatusType.ERROR, mue.getMessage());
		}

		result.setOnlineResult(onlineResult);

		return result;
	}

	/**
	 * POSTs a JSON body to a fixed endpoint instead of baseUrl; licenseHandling true makes
	 * writeToConnection unwrap the reply into the XML form that parseLicenseValidation reads.
	 */
	@Override
	public LicenseValidationResult validateKey(final Product product, final String licenseKey,
											   final String installId) {
		LicenseValidationResult result = new LicenseValidationResult();

		OnlineResult onlineResult = null;
		URL urlObj = null;

		String url = "https://API_GATEWAY_ID.execute-api.us-west-2.amazonaws.com/prod/LicenseValidator";

		logger.debug("validating licensekey with url {}", url);

		try {
			urlObj = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

			// The key is form-encoded with UTF-8 before it is inserted into the JSON text.
			String requestBody = String.format("{ \"product\": \"%s\",\"key\": \"%s\",\"installid\": \"%s\" }",
					product.getShortName(),	URLEncoder.encode(licenseKey, "UTF-8"), installId);
			onlineResult = writeToConnection(connection, requestBody, true);

			ParserUtil.parseLicenseValidation(result, onlineResult.getResponse());
		} catch (Exception mue) {
			logger.error("Problem with online validation: {}", mue.getMessage());

			onlineResult = new OnlineResult(OnlineStatusType.ERROR, mue.getMessage());
		}

		result.setOnlineResult(onlineResult);

		return result;
	}

	@Override
	public VersionCheckResult checkApplicationUpdate(List<UrlParameter> parameters) {
		VersionCheckResult result = new VersionCheckResult();

		OnlineResult onlineResult = null;
		URL urlObj = null;
		String url = createUrl(
			this.baseUrl + String.format(VERSION_CHECK_URL, ApplicationData.getProduct().getShortName()), parameters,
				null);
		logger.debug("checking software versions with url {}", url);
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException mue) {
			logger.error("url not valid", mue);
			onlineResult = new OnlineResult(OnlineStatusType.ERROR, mue.getMessage());
		}

		// doGet returns a non-null OnlineResult in every branch, so the parse also runs after a
		// failed request, on that result's response.
		if (urlObj != null) {
			onlineResult = doGet(urlObj, true);
			ParserUtil.parseVersionCheckData(result, onlineResult.getResponse());
		}

		result.setOnlineResult(onlineResult);

		return result;
	}

	@Override
	public boolean openUrl(String url) {
		boolean success = false;
		URI uri = null;
		logger.debug("opening in browser {}", url);
		try {
			uri = new URI(url);
		} catch (URISyntaxException use) {
			logger.error("url not valid", use);
		}

		if (uri != null && Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(uri);
					logger.debug("opened url in browser");
					success = true;
				} catch (IOException ioe) {
					logger.error("could not open url", ioe);
				}
			}
		}

		return success;
	}

	@Override
	public LicenseCreationResult getTimeSpyKey(String authenticationTicket) {
		// No query parameters are sent; the auth ticket travels as the POST body instead.
		final String url = createUrl(
				this.baseUrl + String.format(TIME_SPY_LICENSE_FETCH_URL, ApplicationData.getProduct().getShortName()),
				new ArrayList<UrlParameter>(), null);
		logger.debug("getting time spy key with url {}", url);

		return getLicenseKey(authenticationTicket, url);
	}

	@Override
	public LicenseCreationResult getPortRoyalKey(String authenticationTicket) {
		final String url = createUrl(
				this.baseUrl + String.format(PORT_ROYAL_LICENSE_FETCH_URL, ApplicationData.getProduct().getShortName()),
				new ArrayList<UrlParameter>(), null);
		logger.debug("getting port royal key with url {}", url);

		return getLicenseKey(authenticationTicket, url);
	}

	/**
	 * Shared by both key-fetch methods: POSTs the raw ticket as a body declared as JSON and
	 * deserializes the reply into LicenseCreationResult.
	 */
	private LicenseCreationResult getLicenseKey(final String authenticationTicket, final String url) {
		OnlineResult onlineResult = null;
		URL urlObj = null;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException mue) {
			logger.error("url not valid", mue);
			onlineResult = new OnlineResult(OnlineStatusType.ERROR, mue.getMessage());
		}

		if (urlObj != null) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) urlObj.openConnection();
				onlineResult = writeToConnection(connection, authenticationTicket, false);
			} catch (IOException ioe) {
				logger.error("could not get new key", ioe);
			}
		}

		LicenseCreationResult result = null;

		// If the URL or connection step failed, onlineResult is null or holds no usable body, and
		// the exception this raises here is caught and replaced by an ERROR result with an empty
		// key.
		try {
			result = JsonUtil.deserialize(onlineResult.getResponse(), LicenseCreationResult.class);
		} catch (Exception e) {
			result = new LicenseCreationResult();
			result.setLicenseKey("");
			result.setLicenseClass(LicenseClass.TIME_SPY);
			result.setStatus(LicenseCreationStatus.ERROR);
		}

		return result;
	}

	/**
	 * Replaces the base chosen in the constructor; it affects only URLs built after the call, and
	 * the value needs a trailing slash.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Uploads the result archive as multipart to the receiver path with only SUBMIT_PARAMETERS in
	 * the query; the landing URL is read from the XML reply and the UUID is left empty.
	 */
	private ResultValidationResult postResult(InputStream inputStream, List<UrlParameter> parameters) {
		OnlineResult onlineResult = null;
		String url = createUrl(this.baseUrl + String.format(RESULT_SUBMIT_URL,
				ApplicationData.getProduct().getShortName()), parameters, SUBMIT_PARAMETERS);
		URL urlObj = null;
		String landingUrl = null;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException mue) {
			logger.error("url not valid", mue);
			onlineResult = new OnlineResult(OnlineStatusType.ERROR, mue.getMessage());
		}

		if (inputStream != null && urlObj != null) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) urlObj.openConnection();
			} catch (IOException ioe) {
				logger.error("could not open connection", ioe);
				onlineResult = new OnlineResult(OnlineStatusType.ERROR, ioe.getMessage());
			}

			if (connection != null) {
				try {
					onlineResult = writeToConnection(inputStream, connection);
					landingUrl = ParserUtil.parseLandingUrlFromXmlResponse(onlineResult.getResponse());
				} catch (IOException ioe) {
					logger.error("connection error", ioe);
					onlineResult = new OnlineResult(OnlineStatusType.ERROR, ioe.getMessage());
				}
			}

			// The stream is closed here once the upload has been attempted, so callers must not
			// reuse it afterwards.
			try {
				inputStream.close();
			} catch (IOException ioe) {
				logger.error("could not close stream", ioe);
			}
		}

		return new ResultValidationResult(onlineResult, "", landingUrl, null);
	}

	/**
	 * getInputStream throws for HTTP error statuses, so error bodies never reach this loop;
	 * readLine drops line terminators, so lines are joined with nothing between them, e.g.
	 * "<a>\n<b>" becomes "<a><b>".
	 */
	private String readResponse(HttpURLConnection connection) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		String inputLine;
		StringBuffer response = new StringBuffer();
		try {
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					logger.error("could not close stream", ioe);
				}
			}
		}

		return response.toString();
	}

	/**
	 * The status is read before the body so that it is known even when reading fails: a 404 leaves
	 * responseCode at 404, getInputStream then throws, and the error is logged only when
	 * show404Error is true.
	 */
	private OnlineResult doGet(URL urlObj, boolean show404Error) {
		OnlineResult result = null;

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) urlObj.openConnection();
		} catch (IOException ioe) {
			logger.error("could not open connection", ioe);
			result = new OnlineResult(OnlineStatusType.ERROR, ioe.getMessage());
		}

		if (connection != null) {
			connection.setConnectTimeout(OnlineServiceImpl.HTTP_TIMEOUT);
			connection.setReadTimeout(OnlineServiceImpl.HTTP_TIMEOUT);
			int responseCode = 0;

			try {
				responseCode = connection.getResponseCode();
				logger.debug("response code: {}", responseCode);

				String response = readResponse(connection);

				logger.debug("response: {}", response);

				result = new OnlineResult(OnlineStatusType.OK, "");
				result.setResponse(response);
			} catch (IOException ioe) {
				// A timeout inside getResponseCode leaves responseCode at 0, so mapping it to 503
				// gives callers a status and, since it is not 404, ensures it is logged.
				if (ioe instanceof SocketTimeoutException) {
					// Treat a timeout as service unavailable
					responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
				}

				if (responseCode != HttpURLConnection.HTTP_NOT_FOUND || show404Error) {
					logger.error("connection error: {}", ioe.getMessage());
				}
				result = new OnlineResult(OnlineStatusType.ERROR, ioe.getMessage());
			}

			// setHttpStatus is not called when opening the connection failed.
			result.setHttpStatus(responseCode);
		}

		return result;
	}

	/**
	 * Streams the input as one form field named upfile with file name result.zip, framed by
	 * BOUNDARY lines, then reads the reply.
	 */
	private OnlineResult writeToConnection(InputStream inputStream, HttpURLConnection connection) throws IOException {
		OnlineResult onlineResult = null;

		if (inputStream != null && connection != null) {
			DataOutputStream outputStream = null;
			try {
				connection.setConnectTimeout(OnlineServiceImpl.HTTP_TIMEOUT);
				connection.setReadTimeout(OnlineServiceImpl.HTTP_TIMEOUT);

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);

				outputStream = new DataOutputStream(connection.getOutputStream());
				outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
				outputStream.writeBytes(
						"Content-Disposition: form-data; name=\"upfile\";filename=\"result.zip\"" + LINE_END);
				outputStream.writeBytes(LINE_END);
				// Chunk size follows available(), capped at MAX_BUFFER_SIZE; with 3000000 bytes
				// available the buffer is 1048576 bytes and data goes out in chunks no larger than
				// that.
				int bytesAvailable = inputStream.available();
				int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
				byte[] buffer = new byte[bufferSize];

				int bytesRead = inputStream.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					bytesAvailable = inputStream.available();
					bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);

					bytesRead = inputStream.read(buffer, 0, bufferSize);
				}
				outputStream.writeBytes(LINE_END);

				// Write the end of boundary
				outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

				// getResponseCode completes the request, so the closing boundary has to be written
				// before this call.
				int responseCode = connection.getResponseCode();
				String responseMessage = connection.getResponseMessage();
				logger.debug("server response: {}, {}", responseCode, responseMessage);

				String responseJson = readResponse(connection);

				onlineResult = new OnlineResult(OnlineStatusType.OK, responseMessage);
				onlineResult.setHttpStatus(responseCode);
				onlineResult.setResponse(responseJson);

				outputStream.flush();
				outputStream.close();
			} catch (IOException ioe) {
				logger.error("connection error", ioe);
				onlineResult = new OnlineResult(OnlineStatusType.ERROR, ioe.getMessage());
			}
		}

		return onlineResult;
	}

	/**
	 * Posts a string as an application/json body; with licenseHandling true, the stored reply is
	 * the XML that parseLicenseValidationResponse derives from the raw reply.
	 */
	private OnlineResult writeToConnection(HttpURLConnection connection, String requestBody,
										   final boolean licenseHandling) throws IOException {
		OnlineResult onlineResult = null;

		if (connection != null) {
			DataOutputStream outputStream = null;
			try {
				connection.setConnectTimeout(OnlineServiceImpl.HTTP_TIMEOUT);
				connection.setReadTimeout(OnlineServiceImpl.HTTP_TIMEOUT);

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Length", Integer.toString(requestBody.length()));
				connection.addRequestProperty("Content-Type", "application/json");

				outputStream = new DataOutputStream(connection.getOutputStream());
				outputStream.write(requestBody.getBytes("UTF-8"));

				int responseCode = connection.getResponseCode();
				String responseMessage = connection.getResponseMessage();
				logger.debug("server response: {}, {}", responseCode, responseMessage);

				String response = readResponse(connection);

				onlineResult = new OnlineResult(OnlineStatusType.OK, responseMessage);
				onlineResult.setHttpStatus(responseCode);
				onlineResult.setResponse(licenseHandling ? parseLicenseValidationResponse(response) : response);

				outputStream.flush();
				outputStream.close();
			} catch (IOException ioe) {
				logger.error("connection error", ioe);
				onlineResult = new OnlineResult(OnlineStatusType.ERROR, ioe.getMessage());
			}
		}

		return onlineResult;
	}

	/**
	 * The wrapper's message is returned as the response and later parsed as XML; when
	 * deserialization fails, yields null, or the message starts with "error", a fixed XML reply
	 * with activation_status ERROR is returned instead, so the parser still receives a well-formed
	 * document.
	 */
	private String parseLicenseValidationResponse(final String originalResponse) {
		String parsedResponse = null;

		LicenseValidationWrapper wrapper = null;

		try {
			wrapper = JsonUtil.deserialize(originalResponse, LicenseValidationWrapper.class);
		} catch (Exception e) {
			// Ignore this exception
		}

		if (wrapper != null && !wrapper.getMessage().startsWith("error")) {
			parsedResponse = wrapper.getMessage();
		} else {
			logger.error("AWS Lambda returned error: {}", originalResponse);
			parsedResponse =
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
							"<response status=\"ok\">\n" +
							"    <license_type>UNKNOWN</license_type>\n" +
							"    <remaining_activation_count>0</remaining_activation_count>\n" +
							"\t<ui_message_code>license.activation.failed.online.service</ui_message_code>\n" +
							"    <activation_id><![CDATA[TtXQVMr5EkVu_bCOInAghA]]></activation_id>\n" +
							"\t<url>http://www.benchmark-vendor.example/</url>\n" +
							"    <expiration_date></expiration_date>\n" +
							"    <activation_status>ERROR</activation_status>\n" +
							"</response>";
		}

		return parsedResponse;
	}

	/**
	 * A null parameterTypesToAdd keeps every parameter; otherwise only listed types are appended,
	 * in list order. For example, with VALIDATION_PARAMETERS and parameters RESULT_UUID "a b" and
	 * NAME "x", the URL gains ?<uuid name>=a+b and NAME is dropped.
	 */
	private String createUrl(final String url, final List<UrlParameter> parameters,
			List<UrlParameterType> parameterTypesToAdd) {
		StringBuilder builder = new StringBuilder();
		boolean firstParameter = true;

		builder.append(url);

		for (UrlParameter parameter : parameters) {
			if (parameterTypesToAdd == null || parameterTypesToAdd.contains(parameter.getType())) {
				// Parameter should be added, add either "?" or "&" as needed
				if (firstParameter) {
					builder.append("?");
				} else {
					builder.append("&");
				}

				firstParameter = false;

				try {
					builder.append(parameter.getType().getName() + "=" + URLEncoder.encode(parameter.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException uee) {
					logger.error("url creation failed", uee);
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Scans the whole list, so with duplicates the last match wins; returns null when the type is
	 * absent.
	 */
	private String getUrlParameter(List<UrlParameter> parameters, UrlParameterType type) {
		String value = null;

		for (UrlParameter parameter : parameters) {
			if (parameter.getType() == type) {
				value = parameter.getValue();
			}
		}

		return value;
	}
}
