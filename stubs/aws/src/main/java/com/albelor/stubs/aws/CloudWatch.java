/*
 * Stand-in for AWS (EC2, IAM, CloudWatch) for running the manager on this machine.
 */
package com.albelor.stubs.aws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.albelor.stubs.aws.AwsStandIn.Fault;

/**
 * CloudWatch PutMetricData and GetMetricStatistics over the data points put, kept per account.
 * The SDK speaks RPC v2 CBOR to CloudWatch, so this also reads and writes the CBOR it needs.
 */
class CloudWatch {

	private static final Object BREAK = new Object();

	/** account, namespace, metric name, dimensions, time (ms), value, unit */
	private final List<Object[]> points = new ArrayList<Object[]>();

	@SuppressWarnings("unchecked")
	Map<String, Object> call(String account, String operation, Map<String, Object> in) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		if (operation.equals("PutMetricData")) {
			String namespace = (String) required(in, "Namespace");
			for (Object o : (List<Object>) required(in, "MetricData")) {
				Map<String, Object> datum = (Map<String, Object>) o;
				Object time = datum.get("Timestamp");
				// Points are keyed by account only, not by region, so every region of an account
				// shares one metric store. Real CloudWatch keeps metrics per region.
				points.add(new Object[] {account, namespace, required(datum, "MetricName"), dimensions(datum.get("Dimensions")),
						time == null ? System.currentTimeMillis() : (long) (((Number) time).doubleValue() * 1000),
						((Number) required(datum, "Value")).doubleValue(), datum.get("Unit")});
			}
		} else if (operation.equals("GetMetricStatistics")) {
			long start = (long) (((Number) required(in, "StartTime")).doubleValue() * 1000);
			long end = (long) (((Number) required(in, "EndTime")).doubleValue() * 1000);
			// The period is not checked, unlike CloudWatch, which rejects periods that are not a
			// multiple of 60 seconds. A period of 0 divides by zero at the bucket step, and serve
			// reports that as InvalidParameterValue.
			long period = ((Number) required(in, "Period")).longValue() * 1000;
			List<Object> statistics = (List<Object>) required(in, "Statistics");
			Object[] key = {account, required(in, "Namespace"), required(in, "MetricName"), dimensions(in.get("Dimensions"))};
			Map<Long, List<Object[]>> buckets = new TreeMap<Long, List<Object[]>>();
			for (Object[] point : points) {
				long time = (Long) point[4];
				if (point[0].equals(key[0]) && point[1].equals(key[1]) && point[2].equals(key[2]) && point[3].equals(key[3])
						&& time >= start && time < end && (in.get("Unit") == null || in.get("Unit").equals(point[6]))) {
					long bucket = start + (time - start) / period * period;
					if (!buckets.containsKey(bucket)) {
						buckets.put(bucket, new ArrayList<Object[]>());
					}
					buckets.get(bucket).add(point);
				}
			}
			List<Object> datapoints = new ArrayList<Object>();
			for (Map.Entry<Long, List<Object[]>> bucket : buckets.entrySet()) {
				double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
				for (Object[] point : bucket.getValue()) {
					double value = (Double) point[5];
					sum += value;
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
				double count = bucket.getValue().size();
				Map<String, Object> datapoint = new LinkedHashMap<String, Object>();
				datapoint.put("Timestamp", new Date(bucket.getKey()));
				// Any statistic name other than the four tested here is answered with the maximum,
				// where CloudWatch rejects unknown statistic names. Buckets come back sorted by
				// time through the TreeMap, and their count is not capped.
				for (Object statistic : statistics) {
					datapoint.put((String) statistic, statistic.equals("SampleCount") ? count : statistic.equals("Sum") ? sum
							: statistic.equals("Average") ? sum / count : statistic.equals("Minimum") ? min : max);
				}
				Object unit = bucket.getValue().get(0)[6];
				datapoint.put("Unit", unit == null ? "None" : unit);
				datapoints.add(datapoint);
			}
			out.put("Label", key[2]);
			out.put("Datapoints", datapoints);
		} else {
			throw new Fault("InvalidAction", "The action " + operation + " is not valid for this web service.");
		}
		return out;
	}

	private static Object required(Map<String, Object> in, String name) {
		if (in.get(name) == null) {
			throw new Fault("MissingParameter", "The parameter " + name + " is required.");
		}
		return in.get(name);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> dimensions(Object list) {
		Map<String, Object> dimensions = new TreeMap<String, Object>();
		if (list != null) {
			for (Object o : (List<Object>) list) {
				dimensions.put((String) ((Map<String, Object>) o).get("Name"), ((Map<String, Object>) o).get("Value"));
			}
		}
		return dimensions;
	}

	/** Reads a CBOR map (an empty body reads as an empty map). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parse(byte[] body) {
		try {
			return body.length == 0 ? new LinkedHashMap<String, Object>()
					: (Map<String, Object>) read(new DataInputStream(new ByteArrayInputStream(body)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** CBOR items as Long, Double, String, byte[], Boolean, null, List and Map; tags are skipped. */
	private static Object read(DataInputStream in) throws IOException {
		int initial = in.readUnsignedByte();
		int major = initial >> 5;
		int info = initial & 31;
		long n = info < 24 ? info : info == 24 ? in.readUnsignedByte() : info == 25 ? in.readUnsignedShort()
				: info == 26 ? in.readInt() & 0xffffffffL : info == 27 ? in.readLong() : -1;
		switch (major) {
		case 0: return n;
		case 1: return -1 - n;
		case 2:
		case 3:
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (n < 0) {
				for (Object chunk = read(in); chunk != BREAK; chunk = read(in)) {
					bytes.write(chunk instanceof String ? ((String) chunk).getBytes(StandardCharsets.UTF_8) : (byte[]) chunk);
				}
			} else {
				byte[] chunk = new byte[(int) n];
				in.readFully(chunk);
				bytes.write(chunk);
			}
			return major == 2 ? bytes.toByteArray() : new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		case 4:
			List<Object> list = new ArrayList<Object>();
			for (long i = 0; n < 0 || i < n; i++) {
				Object item = read(in);
				if (item == BREAK) {
					break;
				}
				list.add(item);
			}
			return list;
		case 5:
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (long i = 0; n < 0 || i < n; i++) {
				Object name = read(in);
				if (name == BREAK) {
					break;
				}
				map.put((String) name, read(in));
			}
			return map;
		case 6: return read(in);
		default:
			return info == 20 ? Boolean.FALSE : info == 21 ? Boolean.TRUE : info == 26 ? (Object) (double) Float.intBitsToFloat((int) n)
					: info == 27 ? (Object) Double.longBitsToDouble(n) : info == 31 ? BREAK : null;
		}
	}

	/** Writes a Map, List, String, Number, Boolean, Date (tag 1, epoch seconds) or null as CBOR. */
	static byte[] cbor(Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, value);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, Object value) {
		if (value == null) {
			out.write(0xf6);
		} else if (value instanceof Boolean) {
			out.write((Boolean) value ? 0xf5 : 0xf4);
		} else if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			head(out, 3, bytes.length);
			out.write(bytes, 0, bytes.length);
		} else if (value instanceof Date) {
			out.write(0xc1);
			write(out, ((Date) value).getTime() / 1000.0);
		} else if (value instanceof Double) {
			out.write(0xfb);
			long bits = Double.doubleToLongBits((Double) value);
			for (int shift = 56; shift >= 0; shift -= 8) {
				out.write((int) (bits >> shift) & 255);
			}
		} else if (value instanceof Number) {
			long n = ((Number) value).longValue();
			head(out, n < 0 ? 1 : 0, n < 0 ? -1 - n : n);
		} else if (value instanceof List) {
			head(out, 4, ((List<?>) value).size());
			for (Object item : (List<?>) value) {
				write(out, item);
			}
		} else {
			head(out, 5, ((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				write(out, e.getKey());
				write(out, e.getValue());
			}
		}
	}

	private static void head(ByteArrayOutputStream out, int major, long n) {
		int size = n < 24 ? 0 : n < 256 ? 1 : n < 65536 ? 2 : n < 4294967296L ? 4 : 8;
		out.write(major << 5 | (size == 0 ? (int) n : size == 1 ? 24 : size == 2 ? 25 : size == 4 ? 26 : 27));
		for (int i = size - 1; i >= 0; i--) {
			out.write((int) (n >> (8 * i)) & 255);
		}
	}
}
