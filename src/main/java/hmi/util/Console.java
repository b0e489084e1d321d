package hmi.util;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Prints messages to System.out and, when there is a display, to a small "Console" window.
 */
public class Console {

	private static JTextArea textArea= null; // the console window's text, made at the first line
	private static int locationX= 0, locationY= 0;

	/** Places the console window. */
	public static void setLocation(int x, int y){
		locationX= x;
		locationY= y;
	}

	/** Prints a line; the console window shows itself at its first line. */
	public static void println(String line){
		System.out.println(line);
		if (GraphicsEnvironment.isHeadless()) return;
		if (textArea == null){
			textArea= new JTextArea();
			JFrame frame= new JFrame("Console");
			frame.getContentPane().add(new JScrollPane(textArea));
			frame.setLocation(locationX, locationY);
			frame.setSize(400, 300);
			frame.setVisible(true);
		}
		textArea.append(line + "\n");
	}

}
