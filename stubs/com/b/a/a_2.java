// Stand-in for the ping library's pinger (obfuscated com.b.a.a_2): a(request, UNIX) runs the system's ping tool
// for the request and reads the round trip times from its output; where there is no ping tool, it probes the host
// with InetAddress.isReachable (ICMP echo, or a TCP connection to the echo port) as often and as long as asked.
package com.b.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a_2 {
	public enum a_3 { UNIX }

	private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+)");

	public static c_2 a(b_2 request, a_3 mode) {
		if (request.host == null || request.host.length() == 0)
			return null;
		long seconds = Math.max(1, (request.timeout + 999) / 1000);
		try {
			Process p = new ProcessBuilder("ping", "-c", Integer.toString(request.count), "-s", Integer.toString(request.size),
					"-W", Long.toString(seconds), request.host).redirectErrorStream(true).start();
			List<Float> times = new ArrayList<Float>();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = in.readLine()) != null; ) {
				Matcher m = TIME.matcher(line);
				if (m.find())
					times.add(Float.parseFloat(m.group(1)));
			}
			if (!p.waitFor(request.count * seconds + 5, TimeUnit.SECONDS))
				p.destroy();
			float[] result = new float[times.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = times.get(i);
			return new c_2(result);
		} catch (IOException e) {
			return probe(request);
		} catch (Exception e) {
			return null;
		}
	}

	static c_2 probe(b_2 request) {
		List<Float> times = new ArrayList<Float>();
		try {
			InetAddress address = InetAddress.getByName(request.host);
			for (int i = 0; i < request.count; i++) {
				long start = System.nanoTime();
				if (address.isReachable((int) request.timeout))
					times.add((System.nanoTime() - start) / 1000000f);
			}
		} catch (IOException e) {
		}
		float[] result = new float[times.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = times.get(i);
		return new c_2(result);
	}
}
