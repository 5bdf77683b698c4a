/*
 * Collects name/value pairs in insertion order and turns them into a signed query string. The with
 * and withs calls fill the list. toParameterString then adds an expiry five minutes ahead and
 * signatureVersion 3. It sorts by lowercased name, URL-encodes the values, and signs a lowercased
 * copy with HMAC-SHA1. The signature is appended last.
 */
package com.albelor.cloud.cloudn.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class ParamHolder {
	
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	
	/**
	 * Both parts are checked on construction, so a null name or value fails when the pair is
	 * added, not when the string is built.
	 */
	public static class Param {
		public final String name;
		public final String param;
		
		public Param(String name, String param) {
			Preconditions.checkNotNull(name);
			Preconditions.checkNotNull(param);
			this.name = name;
			this.param = param;
		}
		
		public static Param build(String name, String param) {
			return new Param(name, param);
		}
	}
	
	private List<Param> params = new ArrayList<Param>();
	
	/**
	 * Instances come only from create().
	 */
	private ParamHolder(){
	}
	
	public ParamHolder with(String name, String value) {
		params.add(new Param(name, value));
		return this;
	}
	
	public ParamHolder withs(Param ...params) {
		withs(Arrays.asList(params));
		return this;
	}
	
	public ParamHolder withs(Collection<Param> ps) {
		params.addAll(ps);
		return this;
	}
	
	/**
	 * Copies the other holder's pairs as they are now; pairs added to it later are not seen here.
	 */
	public ParamHolder with(ParamHolder holder) {
		withs(holder.params);
		return this;
	}
	
	public static ParamHolder create() {
		return new ParamHolder();
	}
		
	@Override
	public String toString() {
		return toString(params);
	}
	
	public String toParameterString(String secretKey) {
		// Works on a copy, so calling this twice does not stack duplicate expires and
		// signatureVersion entries in the holder.
		List<Param> params = new ArrayList<>(this.params);		
		// 有効期限は現在時刻の 5 分後
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 5);
		// Offset in minutes, including daylight time. At +9h it is 32400000 ms, which gives 540
		// and prints as +0900. At -5h30 it is -330, which prints as -0530.
		int zoneOffset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET))/1000/60;
		
		// タイムゾーンは "+0900" の形式で付加する
		params.add(Param.build("expires", String.format("%04d-%02d-%02dT%02d:%02d:%02d%s%02d%02d",
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH)+1,
				c.get(Calendar.DATE),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), 
				c.get(Calendar.SECOND),
				zoneOffset>=0 ? '+' : '-',
				Math.abs(zoneOffset/60),
				Math.abs(zoneOffset%60)
				)));
		
		params.add(Param.build("signatureVersion", "3"));
		
		// パラメータ名の小文字表記で並べ替える
		Collections.sort(params, new Comparator<Param>() {

			@Override
			public int compare(Param o1, Param o2) {
				return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
			}
		});
		
		// 値は URLEncoder.encode でエスケープする
		List<Param> encoded = new ArrayList<>(Collections2.transform(params,  new Function<Param, Param>() {

			@Override
			public Param apply(Param input) {
				try {
					// URLEncoder writes a space as "+", which is why the signing copy below
					// rewrites "+".
					return new Param(input.name, URLEncoder.encode(input.param, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw CloudnRestfulApplicationError.Params_FailToMakeParamString.exceptionException(e, input.param);
				}
			}
		}));
		
		/** 署名には名前と値を小文字にし、値の"+"を"%20"に置き換えたものを利用する
		 */
		List<Param> hash = new ArrayList<>(Collections2.transform(encoded,  new Function<Param, Param>(){

			@Override
			public Param apply(Param input) {
				// Lowercasing after encoding also lowercases escapes, so "%2F" is signed as "%2f",
				// while the sent query keeps "%2F".
				return new Param(input.name.toLowerCase(), input.param.toLowerCase().replace("+", "%20"));
			}
		}));
		
		// The signature is added after sorting and is not part of the signed text.
		return create()
				.withs(encoded)
				.with("signature", createSignature(toString(hash), secretKey))
				.toString();
	}
	
	public String toRequest(String endpointUrl, String secretKey) {
		return endpointUrl + "?" + toParameterString(secretKey);
	}
	
	private static String createSignature(String parameters, String secretKey) {
		try {
			SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), HMAC_SHA1_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);
			// The key bytes use the platform default charset. The Base64 result is URL-encoded
			// because it can contain "+", "/" and "=".
			return URLEncoder.encode(Base64.encodeBase64String(mac.doFinal(parameters.getBytes())), "UTF-8");
		} catch (NoSuchAlgorithmException|InvalidKeyException|UnsupportedEncodingException|IllegalStateException e) {
			throw CloudnRestfulApplicationError.Signature_FailToMakeSignature.exceptionException(e, parameters);
		}
	}

	/**
	 * The flag is false until the first pair is written, so no "&" leads the string; an empty list
	 * gives "".
	 */
	private static String toString(List<Param> params) {
		StringBuffer strBuffer = new StringBuffer();
		boolean first = false;
		for (Param param : params) {
			if (first) {
				strBuffer.append("&");
			} else {
				first = true;
			}
			strBuffer.append(param.name).append("=").append(param.param);
		}
		return strBuffer.toString();
	}
}
