// Part of the stand-in layout renderer (layoutlib.jar): reads path data (the commands M, L, H, V, C
// and Z, absolute or relative) into a Java 2D path.
package com.android.layoutlib.bridge.impl;

import java.awt.geom.Path2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathParser {
	/**
	 * Android's path data also has the commands S, Q, T and A, which this pattern does not match.
	 */
	static final Pattern TOKEN = Pattern.compile ("[MmLlHhVvCcZz]|-?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");

	/**
	 * Coordinates are scaled by scaleX and scaleY. A command's numbers may repeat it, as path data
	 * allows ("L1 2 3 4" is two lines).
	 */
	public static Path2D parse (String data, float scaleX, float scaleY) {
		Path2D.Float path = new Path2D.Float ();
		Matcher matcher = TOKEN.matcher (data);
		char command = 'M';
		float x = 0, y = 0;
		float[] numbers = new float [6];
		int count = 0;
		while (matcher.find ()) {
			String token = matcher.group ();
			if (Character.isLetter (token.charAt (0))) {
				command = token.charAt (0);
				count = 0;
				if (Character.toUpperCase (command) == 'Z')
					path.closePath ();
				continue;
			}
			numbers[count++] = Float.parseFloat (token);
			boolean relative = Character.isLowerCase (command);
			float baseX = relative ? x : 0, baseY = relative ? y : 0;
			switch (Character.toUpperCase (command)) {
				case 'M':
				case 'L':
					if (count < 2)
						continue;
					x = baseX + numbers[0];
					y = baseY + numbers[1];
					if (Character.toUpperCase (command) == 'M')
						path.moveTo (x * scaleX, y * scaleY);
					else
						path.lineTo (x * scaleX, y * scaleY);
					command = relative ? 'l' : 'L';
					break;
				case 'H':
					x = baseX + numbers[0];
					path.lineTo (x * scaleX, y * scaleY);
					break;
				case 'V':
					y = baseY + numbers[0];
					path.lineTo (x * scaleX, y * scaleY);
					break;
				case 'C':
					if (count < 6)
						continue;
					path.curveTo ((baseX + numbers[0]) * scaleX, (baseY + numbers[1]) * scaleY,
							(baseX + numbers[2]) * scaleX, (baseY + numbers[3]) * scaleY,
							(baseX + numbers[4]) * scaleX, (baseY + numbers[5]) * scaleY);
					x = baseX + numbers[4];
					y = baseY + numbers[5];
					break;
			}
			count = 0;
		}
		return path;
	}
}
