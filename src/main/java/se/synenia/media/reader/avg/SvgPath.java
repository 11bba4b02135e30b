/*
 * Parses a space-separated SVG-style path string once, in the constructor, into a list of recorded
 * path operations and replays them onto a given path in apply. The frame arguments are ignored and
 * a single frame is reported. M, m, L, l, C, c, Z and z are handled; any other letter throws
 * NotSupportedLetterException. While parsing, a bounding box of the parsed points is kept.
 */
package se.synenia.media.reader.avg;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SvgPath extends PathPart {
	public interface Op{
		void run(android.graphics.Path path);
	}

	public static class NotSupportedLetterException extends Exception{
		public NotSupportedLetterException(char letter) {
			this.letter = letter;
		}

		public final char letter;
	}

	/**
	 * A command letter may be joined to its first coordinate, as in "M10,20", or stand alone
	 * before a coordinate token, as in "M 10,20". A bare coordinate repeats the previous command,
	 * with a move turning into a line. Tokens that come before any command are skipped.
	 */
	public SvgPath(String path) throws NotSupportedLetterException {
		String[] elements = path.split(" ");
		char lastCommand = 0;
		boolean firstInPath = true;
		for(int i=0;i<elements.length;i++){
			String arg = elements[i];
			char command = 0;

			if(arg.isEmpty())
				continue;

			char firstLetter = arg.charAt(0);
			if(Character.isLetter(firstLetter)){
				command=firstLetter;
				lastCommand = command;
				// For z and Z the rest of the token is taken even when empty, so a lone "z" never
				// consumes the following token.
				if(arg.length()!=1 || firstLetter=='z' || firstLetter=='Z'){
					arg = arg.substring(1);
				} else if(i+1<elements.length){
					i=i+1;
					arg = elements[i];
				} else {
					arg="";
				}
			} else if(Character.isLetter(lastCommand)){
				command = lastCommand=='m' ? 'l' : lastCommand=='M' ? 'L' : lastCommand;
			} else {
				continue;
			}

			// For a close command the point parses to (0,0) and is still added to the bounding
			// box.
			final Point point = parseCoords(arg);
			updateBoundingBox(point);

			// A drawing command starting a sub-path first moves to its point
			if(command!='m' && command!='M' && command!='z' && command!='Z'){
				// firstInPath is true at the start and after each close, so the first drawing
				// command of a sub-path gets a moveTo to its own first point.
				if(firstInPath){
					firstInPath=false;
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.moveTo(point.x, point.y);
						}
					});
				}
			}

			switch (command){
				case 'c': {
					// A cubic needs two more tokens; if they are missing, i is pushed past the end
					// so the loop stops.
					if(i+2>=elements.length) {
						i=i+3;
						continue;
					}
					final Point p1 = parseCoords(elements[i+1]), p2 = parseCoords(elements[i+2]);
					// Skips the two tokens just read; the loop's own increment then moves on to
					// the next token.
					i=i+2;
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.rCubicTo(point.x,point.y,p1.x,p1.y,p2.x,p2.y);
						}
					});
					break;
				}
				case 'C': {
					if(i+2>=elements.length) {
						i=i+3;
						continue;
					}
					final Point p1=parseCoords(elements[i+1]), p2=parseCoords(elements[i+2]);
					i=i+2;
					// Only the end point is added here, on top of the first control point added
					// earlier; the middle point p1 does not widen the box.
					updateBoundingBox(p2);
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.cubicTo(point.x,point.y,p1.x,p1.y,p2.x,p2.y);
						}
					});
					break;
				}
				case 'm': {
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.rMoveTo(point.x, point.y);
						}
					});
					// An explicit move starts the sub-path, so no implicit moveTo is added before
					// the next drawing command.
					firstInPath=false;
					break;
				}
				case 'M':
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.moveTo(point.x, point.y);
						}
					});
					firstInPath=false;
					break;
				case 'L':
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.lineTo(point.x, point.y);
						}
					});
					break;
				case 'l':
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.rLineTo(point.x, point.y);
						}
					});
					break;
				case 'Z':
				case 'z':
					firstInPath = true;
					operations.add(new Op() {
						@Override
						public void run(android.graphics.Path _path) {
							_path.close();
						}
					});
					break;
				// Reached for any other letter, such as Q or A, and the whole parse fails.
				default: {
					throw new NotSupportedLetterException(command);
				}
			}
		}
	}
	// Helpers
	// ===========================================================================================
	private Point parseCoords(String str){
		// "3.5,-2" gives (3.5,-2); "3" or "1,2,3" gives (0,0); "a,2" gives (0,2), because toFloat
		// turns bad numbers into 0.
		String[] parts = str.split(",");
		if(parts.length!=2){
			return new Point(0,0);
		}
		float x = toFloat(parts[0]);
		float y = toFloat(parts[1]);
		return new Point(x,y);
	}

	private float toFloat(String str){
		float v;

		try {
			v = Float.valueOf(str);
		} 
		catch ( NumberFormatException e ) {
			return 0;
		}

		return v;
	}

	/**
	 * The first point sets a zero-size rectangle; each later point only widens it.
	 */
	private void updateBoundingBox(Point point){
		if(!boundingRectInitialized){
			boundingRect.set(point.x, point.y, point.x, point.y);
			boundingRectInitialized=true;
		} else {
			if(point.x<boundingRect.left)
				boundingRect.left=point.x;
			if(point.y<boundingRect.top)
				boundingRect.top=point.y;
			if(point.x>boundingRect.right)
				boundingRect.right=point.x;
			if(point.y>boundingRect.bottom)
				boundingRect.bottom=point.y;
		}
	}

	@Override
	public void apply(android.graphics.Path path, int frame0, int frame1, float fractional) {
		for(Op op : operations){
			op.run(path);
		}
	}

	@Override
	public int getFrameCount() {
		// With one frame, Path clamps every frame index to 0 for this part.
		return 1;
	}
	private List<Op> operations = new ArrayList<Op>();
	private RectF boundingRect = new RectF();
	private boolean boundingRectInitialized = false;
}
