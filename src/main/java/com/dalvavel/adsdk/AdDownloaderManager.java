package com.dalvavel.adsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

@SuppressLint("NewApi")
public class AdDownloaderManager {
	
	static private java.util.concurrent.Semaphore available;
	static {
		available = new java.util.concurrent.Semaphore(1, true);
	}
	
	public static String fetchAdJson(Context context, String adId,
			SetAdSize size, boolean requestUserInfo, boolean requestCellInfo,
			boolean testMode) {
		final String ADSRV = "http://mob.dalvavel.pl/vm/json/";
		final String PLATFORM = "android";
		final String SDK_VERSION = SDKVersion.VERSION;
		
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		String answer = "";
		
		try {
			try {
				available.acquireUninterruptibly();
				
				int mcc = -1;
				int mnc = -1;
				int lac = -1;
				int bts = -1;
				
				String phone_number = "null";
				String carrier_name = "null";
				
				String version = android.os.Build.VERSION.RELEASE;
				String vendor = android.os.Build.MODEL;
				
				if (vendor == null) {
					vendor = "unknown";
				}
				
				if (requestUserInfo) {
					TelephonyManager tMgr = (TelephonyManager) context
							.getApplicationContext().getSystemService(
									Context.TELEPHONY_SERVICE);
					phone_number = tMgr.getLine1Number();
					carrier_name = tMgr.getNetworkOperatorName();
				}
				
				if (requestCellInfo) {
					// get MCC MNC LAC BTS info
					TelephonyManager mnm = (TelephonyManager) context
							.getApplicationContext().getSystemService(
									Context.TELEPHONY_SERVICE);
					if (testMode) {
						String msg = "Network type: " + mnm.getNetworkType();
					}
					
					if (android.os.Build.VERSION.SDK_INT >= 17
							&& mnm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
						List<CellInfo> cellInfoList = mnm.getAllCellInfo();
						
						if (cellInfoList != null) {
							for (CellInfo cellInfo : cellInfoList) {
								if (cellInfo instanceof CellInfoGsm) {
									CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo)
											.getCellIdentity();
									mcc = identityGsm.getMcc();
									mnc = identityGsm.getMnc();
									lac = identityGsm.getLac();
									bts = identityGsm.getCid();
								}
								else if (cellInfo instanceof CellInfoLte) {
									CellIdentityLte identityLte = ((CellInfoLte) cellInfo)
											.getCellIdentity();
									mcc = identityLte.getMcc();
									mnc = identityLte.getMnc();
									lac = identityLte.getTac();
									bts = identityLte.getCi();
								}
							}
						}
					}
					else {
						CellLocation cellLocation = mnm.getCellLocation();
						if (cellLocation instanceof GsmCellLocation) {
							GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
							mcc = Integer
									.valueOf(mnm.getNetworkOperator().substring(0,
											3));
							mnc = Integer.valueOf(mnm.getNetworkOperator()
									.substring(3));
							lac = gsmCellLocation.getLac();
							bts = gsmCellLocation.getCid();
						}
					}
					
					if (testMode) {
						String cellMsg = "mcc: " + mcc + "\nmnc: "
								+ new DecimalFormat("00").format(mnc) + "\nlac: "
								+ lac + "\ncellId: " + bts;
					}
				}
				
				String query_url = new StringBuilder()
						.append(ADSRV)
						.append(adId)
						.append(".json" + "?sizex=")
						.append(String.valueOf(size.getAdWidth()))
						.append("&sizey=")
						.append(String.valueOf(size.getAdHeight()))
						.append("&" + "platform=")
						.append(PLATFORM)
						.append("&version=")
						.append(version)
						.append("&phone=")
						.append(
								phone_number == null
										|| phone_number.equals("") ? "null"
										: URLEncoder.encode(phone_number, "UTF-8"))
						.append("&carrier_name=")
						.append(
								carrier_name == null
										|| carrier_name.equals("") ? "null"
										: URLEncoder.encode(carrier_name, "UTF-8"))
						.append(
								mcc == -1 ? "" : "&mcc="
										+ new DecimalFormat("000").format(mcc))
						.append(
								mnc == -1 ? "" : "&mnc="
										+ new DecimalFormat("00").format(mnc))
						.append(lac == -1 ? "" : "&lac=" + String.valueOf(lac))
						.append(bts == -1 ? "" : "&bts=" + String.valueOf(bts))
						.append("&vendor=")
						.append(URLEncoder.encode(vendor, "UTF-8"))
						.append("&sdk_version=")
						.append(SDK_VERSION)
						.append("&screen_width=")
						.append(Tools.getScreenWidth(context))
						.append("&screen_height=")
						.append(Tools.getScreenHeight(context)).toString();
				if (testMode) {
					String queryMsg = "Dalvavel request url: " + query_url;
				}
				
				String query_path = query_url.replace(" ", "%20");
				
				urlConnection = (HttpURLConnection) new URL(query_path)
						.openConnection();
				Tools.loadCookies(urlConnection);
				urlConnection.addRequestProperty("X-MMP-Params", "fs="
						+ size.getAdWidth() + "x" + size.getAdHeight());
				urlConnection.addRequestProperty("Cache-Control", "no-cache");
				urlConnection.addRequestProperty("Accept-Encoding", "gzip");
				inputStream = urlConnection.getInputStream();
				Tools.saveCookies(urlConnection);
			}
			catch (Exception e) {
				return "";
			}
			
			if (urlConnection != null && inputStream != null) {
				
				try {
					String contentEncoding = urlConnection.getContentEncoding();
					
					if (contentEncoding != null
							&& contentEncoding.equalsIgnoreCase("gzip")) {
						InputStream gzipInputStream = new GZIPInputStream(
								inputStream);
						answer = readString(gzipInputStream);
					}
					else {
						if (inputStream != null) {
							answer = readString(inputStream);
							if (testMode) {
								String answerMsg = "Dalvavel fetched adserver response: "
										+ answer;
							}
						}
					}
					
					if (CookieHandler.getDefault() != null && testMode) {
						String cookieMsg = "GetJSonCookies"
								+ Arrays.toString(((CookieManager) CookieHandler
										.getDefault()).getCookieStore().getCookies()
										.toArray());
					}
				}
				catch (Exception e) {
				}
			}
			else {
				if (testMode) {
					return "";
				}
			}
			
			return answer;
		}
		finally {
			available.release();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	public static Bitmap downloadBitmap(String url, boolean testMode) {
		if (testMode) {
			String bitmapMsg = "Bitmap download started " + url;
		}
		
		if (url == null) {
			return null;
		}
		
		HttpURLConnection urlConnection = null;
		
		try {
			try {
				
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				Tools.loadCookies(urlConnection);
				urlConnection.addRequestProperty("Cache-Control", "no-cache");
				
				if (testMode) {
					String fetchMsg = "Downloading bitmap : ("
							+ urlConnection.getResponseCode() + ")";
				}
			}
			catch (Exception e) {
				return null;
			}
			
			if (urlConnection == null) {
				return null;
			}
			
			InputStream inputStream = null;
			
			try {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true; // inPurgeable is used to free up memory
					// while required
					options.inInputShareable = true;
					
					inputStream = urlConnection.getInputStream();
					Tools.saveCookies(urlConnection);
					BufferedInputStream bis = new BufferedInputStream(inputStream);
					
					Bitmap bitmap = null;
					
					final int imagFileMarkSize = 160000;
					bis.mark(imagFileMarkSize);
					byte[] firstBytes = new byte[2];
					bis.read(firstBytes);
					for (byte one : firstBytes) {
						if (testMode) {
							String downloadMsg = "download file byte: "
									+ Integer.toHexString(one);
						}
					}
					
					// PNG starts with 0x89, JPEG with 0xFF 0xD8 (or 0xFF 0xD9)
					boolean isPngOrJpg = Integer.toHexString(firstBytes[0]).equals(
							"ffffff89")
							|| (Integer.toHexString(firstBytes[0]).equals("ffffffff") && Integer
									.toHexString(firstBytes[1]).equals("ffffffd8"))
							|| (Integer.toHexString(firstBytes[0]).equals("ffffffff") && Integer
									.toHexString(firstBytes[1]).equals("ffffffd9"));
					
					bis.reset();
					
					// Decode Image by given parameters
					if (isPngOrJpg) {
						bitmap = BitmapFactory.decodeStream(bis, null, options);
					}
					
					bis.close();
					return bitmap;
				}
				finally {
					if (inputStream != null) {
						inputStream.close();
					}
					if (testMode) {
						String finishedMsg = "Bitmap download finished " + url;
					}
				}
			}
			catch (Exception e) {
				return null;
			}
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	private static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int i;
		while ((i = is.read(buffer)) > 0) {
			baos.write(buffer, 0, i);
		}
		
		baos.close();
		return new String(baos.toByteArray(), "UTF-8");
	}
}
