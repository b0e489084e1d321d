/*
 * Builds a Swing window for editing and running an HSM: the HSM's panel sits in a scroll pane
 * above a text field whose action events go to the HSM itself. A File menu clears, saves and loads
 * the machine as XML through one shared file chooser, and a Help menu forwards to the HSM's help
 * or shows a fixed about text. main places the console and builds the window; after that, all work
 * happens in menu and field callbacks on the Swing event thread.
 */
package hmi.hsm;

import hmi.util.Console;
import hmi.util.Resources;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class HTest1 {
	
	JFrame frame;
	HSM hsm;
	JFileChooser fc;
	private Resources icons= new Resources("icons");
    private static final String aboutString="HSM Version 0.1, 2011";
	
	public HTest1(){
		frame= new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocation(100,75);
		frame.setSize(1250, 850);
 		frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(),BoxLayout.Y_AXIS));
		frame.setTitle("HSM Tool");
		// The HSM is given the frame and supplies the panel that the scroll pane below wraps.
		hsm= new HSM( "HSM", frame );
		JScrollPane scrollPane = new JScrollPane(hsm.getJPanel());
		frame.getContentPane().add(scrollPane);
		JPanel controlPanel= new JPanel();
		// BoxLayout honours maximum sizes, so these caps keep the control row and field from
		// stretching to fill the vertical space.
		controlPanel.setMaximumSize(new Dimension(500,40));
		JTextField actionField = new JTextField("action");	
		actionField.setPreferredSize(new Dimension(500,30));
		actionField.setMaximumSize(new Dimension(500,30));
		actionField.setEnabled(true);
        controlPanel.add(actionField);
        frame.getContentPane().add(controlPanel);
		// A JTextField fires its action event when Enter is pressed, so each Enter hands the
		// field's event to the HSM.
		actionField.addActionListener(hsm);
		createMenus(frame);
		fc = new JFileChooser();
		String homeDir = System.getProperty("user.home");
        // The chooser starts in a graph folder under the user's home directory and keeps its last
        // directory between save and open.
        fc.setCurrentDirectory(new File(homeDir+"/graph"));
		frame.setVisible(true);
	}
	
	private void createMenus(JFrame frame){
		JMenuBar menuBar = new JMenuBar();
		
		JMenu fileMenu = new JMenu("File");
		fileMenu.getAccessibleContext().setAccessibleDescription("File Menu");
		menuBar.add(fileMenu);
		
		JMenu helpMenu = new JMenu("Help");
		helpMenu.getAccessibleContext().setAccessibleDescription("Help Menu");
		menuBar.add(helpMenu);

		// Create a new HSM
		Action newAction = new SwingAction("New", "hmi/hsm/icons/New.gif", "Create new HSM", KeyEvent.VK_N, "control N") {
			public void actionPerformed(ActionEvent e) {
				newHSM();
			}
		};
		fileMenu.add(new JMenuItem(newAction));
		
		// Save the current graph
		Action saveAction = new SwingAction("Save", "hmi/hsm/icons/Save.gif", "Save the current HSM", KeyEvent.VK_S, "control S") {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		};
		fileMenu.add(new JMenuItem(saveAction));

		// Open a graph from file
		Action openAction = new SwingAction("Open", "hmi/hsm/icons/Open.gif", "Open a HSM", KeyEvent.VK_O) {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		};
		fileMenu.add(new JMenuItem(openAction));
		
		// Show help
		Action helpAction = new SwingAction("Help", "hmi/hsm/icons/Help.gif", "Show help", KeyEvent.VK_H, "control H") {
			public void actionPerformed(ActionEvent e) {
				help();
			}
		};
		helpMenu.add(new JMenuItem(helpAction));

        Action aboutAction = new SwingAction("About", "hmi/hsm/icons/bulletRunning.gif", "About") {
            public void actionPerformed(ActionEvent e) {
                about();
            }
        };
        helpMenu.add( new JMenuItem(aboutAction) );

		frame.setJMenuBar(menuBar);
	}
	
	private void newHSM(){
		// Only OK clears the machine; Cancel or closing the dialog leaves it unchanged.
		int response= JOptionPane.showConfirmDialog(frame,"Delete current HSM?","Create a new HSM",JOptionPane.OK_CANCEL_OPTION);
		if( response == JOptionPane.OK_OPTION ){
			hsm.clear();
			hsm.repaint();
		}
		
	}
	
	private void save(){
		int returnVal = fc.showSaveDialog(frame);
		if( returnVal == JFileChooser.APPROVE_OPTION ){
		    File file = fc.getSelectedFile();
			String fileName= file.getName();
			File dir=fc.getCurrentDirectory();
			// The target is rebuilt from the chooser's current directory plus the chosen file
			// name.
			File saveFile= new File(dir,fileName);
			// try-with-resources closes the writer even when writeXML throws; any failure is only
			// logged to the console, and the title is then left unchanged.
			try (PrintWriter out= new PrintWriter(saveFile)) {
				hsm.writeXML(out); 
				frame.setTitle(fileName);
				hsm.repaint();
			} catch (Exception e) { Console.println("Save File: " + e); }
		}		
	}
	
	private void open(){
		int returnVal = fc.showOpenDialog(frame);
		if( returnVal == JFileChooser.APPROVE_OPTION ){
		    File file = fc.getSelectedFile();
			String fileName= file.getName();
			File dir=fc.getCurrentDirectory();
			File openFile= new File(dir,fileName);
			try {
				// Clearing comes before reading, so if readXML throws, the title and repaint steps
				// are skipped and the panel holds whatever was read before the failure.
				hsm.clear(); // remove the existing graph
				hsm.readXML(openFile); // read the appropriate file
				frame.setTitle(fileName);
				hsm.repaint();
			}
			catch (Exception e) { 
				Console.println("HTest1 Exception: " + e);
                e.printStackTrace();
				/* do nothing, keep old graph, but maybe partially deleted */
			}
		}		
	}	
	
	private void help(){ hsm.help(); }
    
    private void about(){
        JOptionPane.showMessageDialog(null, aboutString,"About",JOptionPane.PLAIN_MESSAGE);
    }
    
	
	/** Starts the application. */
	public static void main(String arg []){
		// The console is positioned before the main window is created.
		Console.setLocation(900,400);
		new HTest1();
	}
	
}
