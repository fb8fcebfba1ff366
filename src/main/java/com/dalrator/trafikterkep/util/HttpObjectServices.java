/*
 * Wraps an Http client so callers send and receive Gson-mapped objects and see every failure as an
 * HttpServiceException carrying one of three configurable messages. Each public request method
 * first checks Device.isNetworkAvailable and throws with the no-network message. It then sends a
 * GET, or a plain or gzipped JSON POST, mapping IOException to the network message and any other
 * exception to the default message. Reader responses go either to responseToObject, which parses
 * and closes them, or into an ObjectIterator that the caller reads element by element and must
 * close. The message fields can be replaced through setters between calls.
 */
package com.dalrator.trafikterkep.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class HttpObjectServices {
	
	/**
	 * Checked exception whose message is one of the configured texts, not the text of the
	 * underlying cause.
	 */
	public static class HttpServiceException extends Exception {
		public HttpServiceException(String message) {super(message);}
	}
	
	/**
	 * Created once in the constructor and shared by every request this instance sends.
	 */
	private Http customHttpClient;
	private Context context;
	private String noNetErrMessage;
	private String netErrMessage;
	private String defaultErrMessage;
	private ErrorMessages errMessages;
	
	public HttpObjectServices(String noNetErrMessage, String netErrMessage, String defaultErrMessage, ErrorMessages errMessages, Context context) {
		this.netErrMessage = netErrMessage;
		this.defaultErrMessage = defaultErrMessage;
		this.errMessages = errMessages;
		this.noNetErrMessage = noNetErrMessage;
		this.context = context;
		this.customHttpClient = new Http();
	}

	public String getNoNetErrMessage() {
		return noNetErrMessage;
	}

	public void setNoNetErrMessage(String noNetErrMessage) {
		this.noNetErrMessage = noNetErrMessage;
	}

	public String getNetErrMessage() {
		return netErrMessage;
	}

	public void setNetErrMessage(String netErrMessage) {
		this.netErrMessage = netErrMessage;
	}

	public String getDefaultErrMessage() {
		return defaultErrMessage;
	}

	public void setDefaultErrMessage(String defaultErrMessage) {
		this.defaultErrMessage = defaultErrMessage;
	}

	public ErrorMessages getErrMessages() {
		return errMessages;
	}

	public void setErrMessages(ErrorMessages errMessages) {
		this.errMessages = errMessages;
	}

	/**
	 * Map from string keys to message texts, kept sorted by key; it is stored and exposed through
	 * the accessors.
	 */
	public static class ErrorMessages extends TreeMap<String, String> {
	}
	
	
	public Object getObject(String url, Type type) throws HttpServiceException {
		if (!Device.isNetworkAvailable(context)) {
			throw new HttpServiceException(noNetErrMessage);
		}
		else {
			Reader response = null;
			try {
				response = customHttpClient.executeHttpGetStream(url);
			}
			catch (IOException e) {
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				throw new HttpServiceException(defaultErrMessage);
			}
			// Parsing runs outside the try, so its errors are mapped by responseToObject rather
			// than by these catches.
			return responseToObject(response, type);
		}
	}
	
	public ObjectIterator getObjectStream(String url, Type type) throws HttpServiceException {
		if (!Device.isNetworkAvailable(context)) {
			throw new HttpServiceException(noNetErrMessage);
		}
		else {
			Reader response = null;
			try {
				response = customHttpClient.executeHttpGetStream(url);
			}
			catch (IOException e) {
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				throw new HttpServiceException(defaultErrMessage);
			}
			// The reader stays open inside the returned iterator, and the caller closes it after
			// consuming the array.
			return responseToObjectIterator(response, type);
		}
	}
	
	public Object postObject(String url, Object object, Type type) throws HttpServiceException {
		if (!Device.isNetworkAvailable(context)) {
			throw new HttpServiceException(noNetErrMessage);
		}
		else {
			Reader response = null;
			try {
				Gson gson = new Gson();
				// The object is serialized to a JSON string and posted as text, and the reply is
				// parsed into the given type.
				String jsonString = gson.toJson(object);
				response = customHttpClient.executeHttpPostStream(url, jsonString);
			}
			catch (IOException e) {
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				throw new HttpServiceException(defaultErrMessage);
			}
			return responseToObject(response, type);
		}
	}
	
	public Object postGzippedObject(String url, Object object, Type type) throws HttpServiceException {
		if (!Device.isNetworkAvailable(context)) {
			throw new HttpServiceException(noNetErrMessage);
		}
		else {
			Reader response = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
		
				Gson gson = new Gson();
				// getBytes uses the platform default charset, while the String-returning overload
				// encodes explicitly as UTF-8.
				gzipOutputStream.write(gson.toJson(object).getBytes());
				// finish writes the gzip trailer into baos; without it, toByteArray would return
				// an incomplete gzip stream.
				gzipOutputStream.finish();
				gzipOutputStream.flush();
				byte[] byteArray = baos.toByteArray();
				response = customHttpClient.executeHttpPostStream(url, byteArray);
			}
			catch (IOException e) {
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				throw new HttpServiceException(defaultErrMessage);
			}
			return responseToObject(response, type);
		}
	}
	
	public String postGzippedObject(String url, Object object) throws HttpServiceException {
		if (!Device.isNetworkAvailable(context)) {
			throw new HttpServiceException(noNetErrMessage);
		}
		else {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
		
				Gson gson = new Gson();
				ByteBuffer buffer = Util.convertToUtf8(gson.toJson(object));
				// The encoded buffer is copied into an array of exactly its remaining bytes,
				// because the gzip stream writes from a byte array.
				byte[] tmp = new byte[buffer.remaining()];
				buffer.get(tmp);
				gzipOutputStream.write(tmp);
				gzipOutputStream.finish();
				gzipOutputStream.flush();
				byte[] byteArray = baos.toByteArray();
				// This overload returns the raw response text instead of a parsed object.
				return customHttpClient.executeHttpPost(url, byteArray);
			}
			catch (IOException e) {
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				throw new HttpServiceException(defaultErrMessage);
			}
		}
	}
	
	public String postObject(String url, Object object) throws HttpServiceException {
		if (!Device.isNetworkAvailable(context)) {
			throw new HttpServiceException(noNetErrMessage);
		}
		else {
			try {
				Gson gson = new Gson();
				String jsonString = gson.toJson(object);
				return customHttpClient.executeHttpPost(url, jsonString);
			}
			catch (IOException e) {
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				throw new HttpServiceException(defaultErrMessage);
			}
		}
	}

	/**
	 * Parses the whole response into type and closes the reader on every path. A JsonIOException,
	 * where reading the stream failed, becomes the network message, and any other parse error
	 * becomes the default message. The outer catch passes those exceptions on unchanged and turns
	 * anything thrown outside the inner block into the network message.
	 */
	private Object responseToObject(Reader response, Type type) throws HttpServiceException {
		try {
			Gson gson = new Gson();
			try {
				Object ret = gson.fromJson(response, type);
				response.close();
				return ret;
			}
			catch (JsonIOException e) {
				try {
					response.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw new HttpServiceException(netErrMessage);
			}
			catch (Exception e) {
				try {
					response.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw new HttpServiceException(defaultErrMessage);
			}
		}
		catch (HttpServiceException e) {
			throw e;
		}
		catch (Exception e) {
			try {
				response.close();
			} catch (Exception e1) {
			}
			throw new HttpServiceException(netErrMessage);
		}
	}
	
	
	/**
	 * beginArray in the constructor throws IllegalStateException when the body does not start with
	 * a JSON array, and IOException when reading fails. Both cases close the reader and become the
	 * network message.
	 */
	private ObjectIterator responseToObjectIterator(Reader response, Type type) throws HttpServiceException {
		try {
			return new ObjectIterator(response, type);
		}
		catch (IOException | IllegalStateException e) {
			try {
				response.close();
			} catch (Exception e1) {
			}
			throw new HttpServiceException(netErrMessage);
		}
	}


	/**
	 * Streams a JSON array one element at a time, so a long reply is not parsed in one piece. The
	 * calls go in this order: construct, which consumes the opening bracket; loop on hasNext and
	 * next; then close.
	 */
	public static class ObjectIterator {
		
		private JsonReader jsonReader;
		private Gson gson;
		private Type type;
		
		protected ObjectIterator(Reader in, Type type) throws IOException {
			this.type = type;
			
			gson = new Gson();
			jsonReader = new JsonReader(in);
			jsonReader.beginArray();
		}
		
		public boolean hasNext() throws IOException {
			return jsonReader.hasNext();
		}
		
		public Object next() throws Exception {
			// Each call consumes exactly one array element and maps it to the stored type.
			return gson.fromJson(jsonReader, type);
		}
		
		public void close() throws IOException {
			try {
				// endArray consumes the closing bracket and throws if elements remain unread;
				// finally closes the reader either way.
				jsonReader.endArray();
			} finally {
				jsonReader.close();
			}
		}
		
	}
}
