/*
 * Runs a ROS node that shows robot topics in two Swing windows and turns button, key and checkbox
 * input into motor and flag commands. onStart first subscribes to the proximity, ground, flags,
 * motors, camera and face topics, whose listeners write into the shared arrays and widgets. It
 * then builds the "Sensors" and "Image" windows and starts two loops that publish desiredVel on
 * motorSpeed and flagStatus on flagStatus every 100 ms. keyPressed and actionPerformed change
 * currentSpeed, robotIsRotating and desiredVel, while the checkboxes and the calibrate button set
 * bits of flagStatus that the flags listener later clears. Listeners can fire before the windows
 * exist, so the code that touches panel2 and rotateImage tests them for null.
 */
package org.ros.rosjava_tutorial_pubsub;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.ros.concurrent.CancellableLoop;
import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

import sensor_msgs.CompressedImage;

import std_msgs.Int16MultiArray;
import std_msgs.Int8;
import std_msgs.Int8MultiArray;

/**
 * A node that shows the robot's sensors in a GUI and drives the robot from it.
 * 
 */
public class Listener extends AbstractNodeMain implements KeyListener, ItemListener, ActionListener {
	
	// Infrared sensor indexes
	public final static int LEFT = 0;
	public final static int RIGHT = 1;
	/**
	 * Set to 1 after a left or right turn command and to 0 otherwise. While it is 1, the next up
	 * or down command straightens the robot at currentSpeed instead of changing the speed.
	 */
	private int robotIsRotating = 0;
	/**
	 * Bits published every 100 ms: 0x01 speed controller, 0x02 soft acceleration, 0x04 obstacle
	 * avoidance, 0x08 cliff avoidance, 0x10 calibration request. The bits are changed under this
	 * object's lock.
	 */
	private byte flagStatus = 0x00;
	
	// Speed of the robot
	private byte currentSpeed = 0;
	
	// Sensors array
	private short proxValues[] = new short[4];
	/**
	 * Each message replaces this reference with the array the message returns, so the initial
	 * array lasts only until the first ground message.
	 */
	private short groundValues[] = new short[4];
	/**
	 * Index 0 is the battery level shown on batteryBar; index 1 is the robot's status word, whose
	 * bit 0x10 confirms calibration.
	 */
	private short flagsValues[] = new short[2];
	/**
	 * Holds the motor speeds reported on the motors topic and is used only for display; commands
	 * go out through desiredVel.
	 */
	private byte motorsVel[] = new byte[2];
	/**
	 * Wheel speeds published on motorSpeed: index 0 is the left wheel and index 1 the right, as
	 * the turn handlers show (a left turn negates index 0).
	 */
	private byte desiredVel[] = new byte[2];
	
	// GUI components
	/// Proximity values GUI
	JLabel proxLabels[] = {new JLabel("prox0: "),
						   new JLabel("prox1: "), 
						   new JLabel("prox2 "), 
						   new JLabel("prox3: ")};
	
	JLabel proxLabelValues[] = {new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0")};
	/**
	 * Range 0..255. The proximity listener fills these bars in a reordered sequence.
	 */
	JProgressBar proxBars[] = {new JProgressBar(JProgressBar.VERTICAL,0,255),
							   new JProgressBar(JProgressBar.VERTICAL,0,255),
							   new JProgressBar(JProgressBar.VERTICAL,0,255),
							   new JProgressBar(JProgressBar.VERTICAL,0,255)};
	
	// Ground values GUI
	JLabel groundLabels[] = {new JLabel("ground0: "),
						   new JLabel("ground1: "), 
						   new JLabel("ground2 "), 
						   new JLabel("ground3: ")};
	
	JLabel groundLabelValues[] = {new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0")};
	
	/**
	 * Range 0..1024, wider than the proximity bars.
	 */
	JProgressBar groundBars[] = {new JProgressBar(JProgressBar.VERTICAL,0,1024),
							   new JProgressBar(JProgressBar.VERTICAL,0,1024),
							   new JProgressBar(JProgressBar.VERTICAL,0,1024),
							   new JProgressBar(JProgressBar.VERTICAL,0,1024)};
	
	/// Flags and battery values GUI
	JLabel[] flagsLabelValues = {new JLabel("0"),new JLabel("0")};
	
	/// Motors GUI
	JLabel[] motorsLabelValues = {new JLabel("0"),new JLabel("0")};
	/**
	 * Built from currentSpeed's starting value 0 and rewritten by the handlers that change the
	 * speed.
	 */
	JLabel currSpeedLabel = new JLabel(String.valueOf(currentSpeed));
	
	/// Check boxes
	JCheckBox onOffController;
	JCheckBox onOffMicroAcc;
	JCheckBox onOffObstacleAvoidance;
	JCheckBox onOffCliffAvoidance;
	
	/// Image GUI
	JLabel imageLabel = new JLabel("");
	
	// Face detection
	private short faceValues[] = new short[15]; 
	
	JLabel[] faceLabels = {new JLabel("rect cent x: "),
						   new JLabel("rect cent y: "),
						   new JLabel("rect width: "),
						   new JLabel("rect height: "),
						   new JLabel("rect bottom: "),
						   new JLabel("rect left: "),
						   new JLabel("rect right: "),
						   new JLabel("rect top: "),
						   new JLabel("left eye x: "),
						   new JLabel("left eye y: "),
						   new JLabel("right eye x: "),
						   new JLabel("right eye y: "),
						   new JLabel("mouth x: "),
						   new JLabel("mouth y: "),
						   new JLabel("score: ")};
	
	JLabel[] faceLabelValues = {new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0"),
								new JLabel("0")};
	
	/**
	 * Stays null until onStart builds the image window; the face listener checks for null before
	 * drawing.
	 */
	JPanel panel2;
	
	// Indexes for faceValues vector
	public final static int RECT_CENTER_X = 0; 
	public final static int RECT_CENTER_Y = 1;
	public final static int RECT_WIDTH = 2;
	public final static int RECT_HEIGHT = 3; 
	public final static int RECT_BOTTOM = 4;
	public final static int RECT_LEFT = 5;
	public final static int RECT_RIGHT = 6;
	public final static int RECT_TOP = 7;
	public final static int LEFT_EYE_X = 8;
	public final static int LEFT_EYE_Y = 9;
	public final static int RIGHT_EYE_X = 10;
	public final static int RIGHT_EYE_Y = 11;
	public final static int MOUTH_X = 12;
	public final static int MOUTH_Y = 13;
	public final static int SCORE = 14;
	/**
	 * Null until the image window is built; the image listener treats null the same as ticked.
	 */
	JCheckBox rotateImage;
	
	// Arrows 
	JButton moveUp;
	JButton moveDown;
	JButton moveRight;
	JButton moveLeft;
	JButton moveStop;
	JButton incSpeed;
	JButton decSpeed;
	/**
	 * Uses a 0..1024 scale for flagsValues[0].
	 */
	JProgressBar batteryBar = new JProgressBar(JProgressBar.HORIZONTAL,0,1024);
	
	// Calibration button
	JButton calibrateSensor;

	@Override
	public GraphName getDefaultNodeName() {
		return new GraphName("rosjava_tutorial_pubsub/listener");
	}

	@Override
	public void onStart(final ConnectedNode connectedNode) {
		// Subscribers are registered before any widget is laid out, so their listeners can run
		// while the windows are still being set up.
		Subscriber<Int16MultiArray> proxSubscriver = connectedNode.newSubscriber("proximity",
				Int16MultiArray._TYPE);
		
		proxSubscriver.addMessageListener(new MessageListener<Int16MultiArray>(){
			
			public void onNewMessage(Int16MultiArray proxMsg){
				// Expects at least four values; a shorter array makes the reads below throw
				// ArrayIndexOutOfBoundsException inside this listener.
				proxValues = proxMsg.getData();
				
				
				// Indexes are to fix wheelphone reading
				proxBars[0].setValue(proxValues[1]); 
				proxBars[1].setValue(proxValues[3]); 
				proxBars[2].setValue(proxValues[0]);
				proxBars[3].setValue(proxValues[2]); 
				
			}
			
		});
		
		Subscriber<Int16MultiArray> groundSubscriver = connectedNode.newSubscriber("ground",
				Int16MultiArray._TYPE);
		
		groundSubscriver.addMessageListener(new MessageListener<Int16MultiArray>(){
			
			public void onNewMessage(Int16MultiArray groundMsg){
				groundValues = groundMsg.getData();
				
				// Fix wheelphone reading indexes
				groundBars[0].setValue(groundValues[0]); 
				groundBars[1].setValue(groundValues[1]); 
				// Only the last two ground sensors trade places, unlike the proximity mapping
				// above.
				groundBars[2].setValue(groundValues[3]);
				groundBars[3].setValue(groundValues[2]);
				
			}
			
		});
		
		Subscriber<Int16MultiArray> flagsSubscriver = connectedNode.newSubscriber("flags",
				Int16MultiArray._TYPE);
		
		flagsSubscriver.addMessageListener(new MessageListener<Int16MultiArray>(){
			
			public void onNewMessage(Int16MultiArray flagsMsg){
				flagsValues = flagsMsg.getData();
				
				// Battery level
				batteryBar.setValue(flagsValues[0]);
				
				// Status flags
				flagsLabelValues[1].setText(String.valueOf(flagsValues[1]));
				
				// Bit 0x10 of the status word is the robot's calibration acknowledgement. Once it
				// is seen, the request bit in flagStatus is dropped, so the next published flag
				// byte no longer asks for calibration.
				if((flagsValues[1] & 0x10) == 0x10){
					// Calibration reported by the robot, clear the calibration request flag; locked as
					// the checkboxes and the calibrate button are, which change the same byte.
					synchronized (Listener.this) {
						flagStatus &= ~0x10;
					}
				}
				
			}
			
		});
		
		Subscriber<Int8MultiArray> movSubscriver = connectedNode.newSubscriber("motors",
				std_msgs.Int8MultiArray._TYPE);
		
		movSubscriver.addMessageListener(new MessageListener<Int8MultiArray>(){
			
			public void onNewMessage(Int8MultiArray movMsg){
				// Reads indexes 0 and 1, so a message needs at least two values.
				motorsVel = movMsg.getData();
				motorsLabelValues[0].setText(String.valueOf(motorsVel[0]));
				motorsLabelValues[1].setText(String.valueOf(motorsVel[1]));
			}
			
		});
		
		Subscriber<CompressedImage> imageSubscriver = connectedNode.newSubscriber("camera/image/compressed",
				sensor_msgs.CompressedImage._TYPE);
		
		imageSubscriver.addMessageListener(new MessageListener<CompressedImage>(){
			
			public void onNewMessage(CompressedImage rosImage){
				
				ByteArrayInputStream imageBytes = new ByteArrayInputStream(rosImage.getData());
				BufferedImage bufImage;
				try {
					bufImage = ImageIO.read(imageBytes);
					// ImageIO.read returns null rather than throwing when no registered reader
					// matches the bytes. The null is turned into an IOException so it shares the
					// catch below.
					if (bufImage == null) throw new IOException("No image reader can decode the frame");
					ImageIcon icon = new ImageIcon(bufImage);
					
					// Turned DOWN while "Rotate image" is ticked, as it starts (also before the
					// checkbox is built), as received otherwise.
					imageLabel.setIcon(rotateImage == null || rotateImage.isSelected() ? new RotatedIcon(icon, RotatedIcon.Rotate.DOWN) : icon);
					
				} catch (IOException e) {
					// A frame that cannot be decoded is only printed, and the label keeps showing
					// the previous image.
					System.out.println(e.getMessage());
				}
			}
			
		});
		
		Subscriber<Int16MultiArray> faceSubscriver = connectedNode.newSubscriber("face",
				std_msgs.Int16MultiArray._TYPE);
		
		faceSubscriver.addMessageListener(new MessageListener<Int16MultiArray>(){
			
			public void onNewMessage(Int16MultiArray faceMsg){
				faceValues = faceMsg.getData();
				
				// Reads exactly 15 values, one for each faceLabelValues entry and index constant.
				for(int i = 0; i < 15; i++){
					faceLabelValues[i].setText(String.valueOf(faceValues[i]));
				}
				
				// Use center x and center y values for rectangle position. Nothing is drawn until the
				// image window is built and shown; the graphics context is released after drawing.
				Graphics faceGraphics = panel2 == null ? null : panel2.getGraphics();
				if (faceGraphics != null) {
					// Maps values onto the 480x320 area around the point (240,160). For example,
					// center x 500 gives 240 + 500*240/1000 = 360, and width 1000 gives
					// 1000*480/2000 = 240. The arithmetic is done in int, so short inputs cannot
					// overflow.
					faceGraphics.drawRect(240 + faceValues[RECT_CENTER_X] * 240 / 1000, 
										  160 + faceValues[RECT_CENTER_Y] * 160 / 1000, 
										  faceValues[RECT_WIDTH] * 480 / 2000, 
										  faceValues[RECT_HEIGHT] * 320 / 2000);
					faceGraphics.dispose();
				}
				
			}
			
		});
		
		// Paints fixed gray and black shapes only; it holds no state and reads no sensor values.
		final class WheelPhoneTop extends JPanel{
			
			@Override
			public void paint(Graphics g){
				Graphics2D g2d = (Graphics2D)g;
				g2d.setPaint(Color.LIGHT_GRAY);
				g2d.fillRect(5, 70, 140, 140);
				g2d.fillOval(5, 0, 140, 140);
				g2d.setPaint(Color.BLACK);
				g2d.fillRect(35, 125, 80, 30);
				g2d.fillOval(0, 90, 10, 100);
				g2d.fillOval(140, 90, 10, 100);
			}
			
		}
		
		WheelPhoneTop top = new WheelPhoneTop();
		
		final class WheelPhoneFront extends JPanel{
			
			@Override
			public void paint(Graphics g){
				Graphics2D g2d = (Graphics2D)g;
				g2d.setPaint(Color.LIGHT_GRAY);
				g2d.fillRect(5, 50, 140, 70);
				g2d.fillOval(5, 85, 140, 70);
				g2d.setPaint(Color.BLACK);
				g2d.fillRect(35, 10, 80, 90);
				g2d.fillOval(0, 35, 10, 100);
				g2d.fillOval(140, 35, 10, 100);
			}
			
		}
		
		WheelPhoneFront front = new WheelPhoneFront();
		
		
		// GUI
		JFrame sensFrame = new JFrame("Sensors");
		// Closing either window exits the JVM, which stops the node's publishing loops with it.
		sensFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		sensFrame.setSize(380, 800);
		
		//Panel 1 = Sensor data
		final JPanel panel = new JPanel();
		// With a null layout, every child below needs an explicit setBounds call, or it stays
		// zero-sized and invisible.
		panel.setLayout(null);
		
		//panel to show logo
		JLabel wlabel = new JLabel();
		// Image files are loaded by relative path from the working directory. A missing file gives
		// an empty icon rather than an exception.
		wlabel.setIcon(new ImageIcon("wheelphone-font.jpg"));
		wlabel.setBounds(40, 10, 300 , 80);
		panel.add(wlabel);
		
		//Proximity text label
		JLabel proxTitleLabel = new JLabel("Proximity sensors");
		proxTitleLabel.setBounds(30, 100, 150, 20);
		panel.add(proxTitleLabel);
		
		//Ground text label
		JLabel groundTitleLabel = new JLabel("Ground sensors");
		groundTitleLabel.setBounds(220, 100, 150, 20);
		panel.add(groundTitleLabel);
		
		// Bars start at 0 and show their numeric text.
		for(int i = 0; i < 4 ; i++){
			proxBars[i].setStringPainted(true);
			proxBars[i].setValue(0);
			
			groundBars[i].setStringPainted(true);
			groundBars[i].setValue(0);
			
		}
		
		// Proximity bars
		proxBars[0].setBounds(33, 140, 14, 50);
		proxBars[1].setBounds(63, 120, 14, 50);
		proxBars[2].setBounds(93, 120, 14, 50);
		proxBars[3].setBounds(123, 140, 14, 50);
		
		// Ground sensors
		groundBars[0].setBounds(198, 270, 14, 50);
		groundBars[1].setBounds(248, 290, 14, 50);
		groundBars[2].setBounds(288, 290, 14, 50);
		groundBars[3].setBounds(338, 270, 14, 50);
		
		// Add to panel
		for(int i = 0; i < 4 ; i++){
			panel.add(proxBars[i]);
			panel.add(groundBars[i]);
		}
		
		top.setBounds(10, 180, 160, 220);
		panel.add(top);
		front.setBounds(200, 130, 160, 160);
		panel.add(front);
		
		calibrateSensor = new JButton("Calibrate sensors");
		calibrateSensor.setBounds(185, 360, 190, 20);
		// Key listeners are added to the buttons and checkboxes as well as the frame because key
		// events go only to the focused component. This way the arrow keys keep driving the robot
		// whichever control was clicked last.
		calibrateSensor.addKeyListener(this);
		calibrateSensor.addActionListener(this);
		panel.add(calibrateSensor);
		
		// Status
		JLabel batLabel = new JLabel("Battery: ");
		batLabel.setBounds(10, 430, 70, 20);
		panel.add(batLabel);
		
		batteryBar.setBounds(90, 430, 200, 20);
		batteryBar.setStringPainted(true);
		panel.add(batteryBar);
		
		JLabel flagsLabel = new JLabel("Flags: ");
		flagsLabel.setBounds(10, 460, 70, 20);
		panel.add(flagsLabel);
		
		// Only index 1 is placed on the panel; the value at index 0 appears on batteryBar instead.
		flagsLabelValues[1].setBounds(90, 460, 100, 20);
		panel.add(flagsLabelValues[1]);
		
		onOffController = new JCheckBox("Speed controller");
		// Ticking or clearing this box fires itemStateChanged, which sets or clears bit 0x01 of
		// flagStatus.
		onOffController.addItemListener(this);
		onOffController.setBounds(10, 490, 170, 20);
		panel.add(onOffController);
		onOffController.addKeyListener(this);
		
		onOffMicroAcc = new JCheckBox("Soft acceleration");
		onOffMicroAcc.addItemListener(this);
		onOffMicroAcc.setBounds(190, 490, 170, 20);
		panel.add(onOffMicroAcc);
		onOffMicroAcc.addKeyListener(this);
		
		onOffObstacleAvoidance = new JCheckBox("Obstacle avoidance");
		onOffObstacleAvoidance.addItemListener(this);
		onOffObstacleAvoidance.setBounds(10, 520, 170, 20);
		panel.add(onOffObstacleAvoidance);
		onOffObstacleAvoidance.addKeyListener(this);
		
		onOffCliffAvoidance = new JCheckBox("Cliff avoidance");
		onOffCliffAvoidance.addItemListener(this);
		onOffCliffAvoidance.setBounds(190, 520, 170, 20);
		panel.add(onOffCliffAvoidance);
		onOffCliffAvoidance.addKeyListener(this);
		
		JLabel lblSpeed = new JLabel("Speed: ");
		lblSpeed.setBounds(10, 550, 70, 20);
		panel.add(lblSpeed);
		
		currSpeedLabel.setBounds(90, 550, 100, 20);
		panel.add(currSpeedLabel);
		
		JLabel leftMotorVel = new JLabel("Left: ");
		leftMotorVel.setBounds(130, 550, 50, 20);
		panel.add(leftMotorVel);
		
		motorsLabelValues[0].setBounds(180, 550, 100, 20);
		panel.add(motorsLabelValues[0]);
		
		JLabel rightMotorVel = new JLabel("Right: ");
		rightMotorVel.setBounds(250, 550, 50, 20);
		panel.add(rightMotorVel);
		
		motorsLabelValues[1].setBounds(300, 550, 50, 20);
		panel.add(motorsLabelValues[1]);
		
		// Move arrows
		moveUp = new JButton();
		moveUp.setIcon(new ImageIcon("up-arrow.png"));
		moveUp.setBounds(70, 580, 50, 50);
		moveUp.addKeyListener(this);
		moveUp.addActionListener(this);
		
		moveDown = new JButton();
		moveDown.setIcon(new ImageIcon("down-arrow.png"));
		moveDown.setBounds(70, 700, 50, 50);
		moveDown.addKeyListener(this);
		moveDown.addActionListener(this);
		
		moveRight =  new JButton();
		moveRight.setIcon(new ImageIcon("right-arrow.png"));
		moveRight.setBounds(130, 640, 50, 50);
		moveRight.addKeyListener(this);
		moveRight.addActionListener(this);
		
		moveLeft =  new JButton();
		moveLeft.setIcon(new ImageIcon("left-arrow.png"));
		moveLeft.setBounds(10, 640, 50, 50);
		moveLeft.addKeyListener(this);
		moveLeft.addActionListener(this);
		
		moveStop = new JButton();
		moveStop.setIcon(new ImageIcon("stop.png"));
		moveStop.setBounds(70, 640, 50, 50);
		moveStop.addKeyListener(this);
		moveStop.addActionListener(this);
		
		panel.add(moveUp);
		panel.add(moveLeft);
		panel.add(moveStop);
		panel.add(moveRight);
		panel.add(moveDown);
		
		JLabel wheelphoneLabel = new JLabel();
		wheelphoneLabel.setIcon(new ImageIcon("WheelphoneLogo.png"));
		wheelphoneLabel.setBounds(200, 580, 150 , 150);
		panel.add(wheelphoneLabel);
		
		sensFrame.getContentPane().add(panel);
		sensFrame.setVisible(true);
		sensFrame.addKeyListener(this);
		
		//Panel 2 = Image
		JFrame imageFrame = new JFrame("Image");
		imageFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		imageFrame.setSize(480, 560);
		
		// Assigning panel2 here ends the face listener's null skip. Rectangles are drawn straight
		// onto this panel's graphics, so they last only until the panel next repaints.
		panel2 = new JPanel();
		imageLabel.setSize(480, 480);
		panel2.add(imageLabel);
		
		// Rotate image
		rotateImage = new JCheckBox("Rotate image", true);
		rotateImage.addItemListener(this);
		panel2.add(rotateImage);
		
		imageFrame.getContentPane().add(panel2);
		imageFrame.setVisible(true);
		// Places the image window just to the right of the sensors window, with their top edges
		// aligned.
		imageFrame.setLocation(sensFrame.getX() + sensFrame.getWidth(), sensFrame.getY());
		
		final Publisher<Int8MultiArray> motorsPublisher = connectedNode.newPublisher("motorSpeed",
				Int8MultiArray._TYPE);
		
		// The loop runs on the node's executor, apart from the Swing thread, and keeps publishing
		// until the node shuts down.
		connectedNode.executeCancellableLoop(new CancellableLoop(){

			@Override
			protected void setup(){
				// Starts both wheels at currentSpeed, which is 0 unless a speed command was
				// already handled.
				desiredVel[0] = currentSpeed;
				desiredVel[1] = currentSpeed;
				
			}

			@Override
			protected void loop() throws InterruptedException {
				
				final Int8MultiArray msg = motorsPublisher.newMessage();
				
				// Publishes desiredVel as it stands at this moment; a change from the GUI appears
				// in the next publish, at most about 100 ms later.
				msg.setData(desiredVel);
				motorsPublisher.publish(msg);
				// The 100 ms sleep gives roughly ten motor commands per second.
				Thread.sleep(100);
			}
			
		});
		
		// Set flags to enable/disable features
		final Publisher<Int8> flagsPublisher = connectedNode.newPublisher("flagStatus",
				std_msgs.Int8._TYPE);
		
		connectedNode.executeCancellableLoop(new CancellableLoop(){

			@Override
			protected void setup(){
				
			}

			@Override
			protected void loop() throws InterruptedException {
				final Int8 msgFlag = flagsPublisher.newMessage();
				// The whole byte is sent on every cycle, so a lost message is made up for by the
				// next one.
				msgFlag.setData(flagStatus);
				flagsPublisher.publish(msgFlag);
				Thread.sleep(100);
			}
			
		});
		
	}
	
	
	
	

	/**
	 * The arrow keys and space mirror the arrow and stop buttons. Unlike moveLeft and moveRight,
	 * the left and right keys do not lift a zero speed to 20, so a turn from rest sends 0 to both
	 * wheels.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		
		// Arrow keys
		
		 if(event.getKeyCode() == KeyEvent.VK_LEFT){
			 
			// Move left and stay at same speed
			robotIsRotating = 1;
			// currentSpeed is kept within -127..127, so its negation always fits in a byte.
			desiredVel[0] = (byte) (-1 * currentSpeed);
			desiredVel[1] = currentSpeed;
			
		}else if(event.getKeyCode() == KeyEvent.VK_RIGHT){
			
			robotIsRotating = 1;
			desiredVel[1] = (byte) (-1 * currentSpeed);
			desiredVel[0] = currentSpeed;
		
		}else if(event.getKeyCode() == KeyEvent.VK_UP){
			
			if(robotIsRotating == 1){
				robotIsRotating = 0;
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
			}else{
				// From 0, repeated presses give 10, 20, ... 110, then 120, then 127, because 120
				// is not below 118. The cap keeps the byte from going past 127.
				if (currentSpeed < 118){
					currentSpeed+=10;
				}else{
					currentSpeed = 127;
				}
				
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
				currSpeedLabel.setText(String.valueOf(currentSpeed));
			}
			
		}else if(event.getKeyCode() == KeyEvent.VK_DOWN){
			
			if(robotIsRotating == 1){
				robotIsRotating = 0;
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
			}else{
				// Mirrors the up case: 0, -10, ... -110, -120, then -127, which keeps the byte
				// above -128.
				if (currentSpeed > -118){
					currentSpeed-=10;
				}else{
					currentSpeed = -127;
				}
				
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
				currSpeedLabel.setText(String.valueOf(currentSpeed));
			}
			
		}else if(event.getKeyCode() == KeyEvent.VK_SPACE){
			// Resets the speed but leaves robotIsRotating unchanged; desiredVel becomes zero
			// either way.
			currentSpeed = 0;
			desiredVel[1] = currentSpeed;
			desiredVel[0] = currentSpeed;
			currSpeedLabel.setText(String.valueOf(currentSpeed));
		}

		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}

	/**
	 * Synchronized on this object, the same lock the flags listener takes, so the
	 * read-modify-write steps on flagStatus never interleave. Each feature checkbox owns one bit:
	 * SELECTED sets it and DESELECTED clears it, leaving the other bits unchanged.
	 */
	@Override
	public synchronized void itemStateChanged(ItemEvent e) {
		
		ItemSelectable cb_itemSelectable = e.getItemSelectable();

		if (cb_itemSelectable == onOffController) {
			
			if(e.getStateChange() == ItemEvent.DESELECTED){

				flagStatus &= ~0x01;
				
			}else {
				flagStatus |= 0x01;
				
			}
			
		}else if(cb_itemSelectable == onOffMicroAcc){
			// Soft acceleration 
			
			if(e.getStateChange() == ItemEvent.DESELECTED){
				
				flagStatus &= ~0x02;
				
			}else {
				flagStatus |= 0x02;
				
			}
			
		}else if(cb_itemSelectable == onOffObstacleAvoidance){
			// Obstacle avoidance
			
			if(e.getStateChange() == ItemEvent.DESELECTED){
				
				flagStatus &= ~0x04;
				
				
			}else {
				flagStatus |= 0x04;
				
			}
			
		}else if(cb_itemSelectable == onOffCliffAvoidance){
			// Cliff avoidance
			
			if(e.getStateChange() == ItemEvent.DESELECTED){
				
				flagStatus &= ~0x08;
				
			}else {
				flagStatus |= 0x08;

			}
			
		}else if(cb_itemSelectable == rotateImage){
			if ( e.getStateChange() == ItemEvent.DESELECTED){
			}else {
			}
		}

		
	}

	/**
	 * Handles the arrow, stop and calibrate buttons. It is synchronized like itemStateChanged, so
	 * setting the calibration bit and the listener clearing it happen one after the other.
	 */
	@Override
	public synchronized void actionPerformed(ActionEvent e) {
		
		if(e.getSource() == moveUp){
			
			// If the robot is rotating, go straight again at the current speed
			if(robotIsRotating == 1){
				robotIsRotating = 0;
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
			}else{
				// Increase 10 the robot speed
				// When we reach the maximum keep it at 127
				if (currentSpeed < 118){
					currentSpeed+=10;
				}else{
					currentSpeed = 127;
				}
				
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
				currSpeedLabel.setText(String.valueOf(currentSpeed));
			}
			
		}else if (e.getSource() == moveDown){
			
			// If the robot is rotating, go straight again at the current speed
			if(robotIsRotating == 1){
				robotIsRotating = 0;
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
			}else{
				// Decrease 10 the robot speed
				// When we reach the lowest speed keep it at -127
				if (currentSpeed > -118){
					currentSpeed-=10;
				}else{
					currentSpeed = -127;
				}
				
				desiredVel[1] = currentSpeed;
				desiredVel[0] = currentSpeed;
				currSpeedLabel.setText(String.valueOf(currentSpeed));
			}
			
		}else if (e.getSource() == moveRight){
			
			robotIsRotating = 1;
			// Robot is stopped, set its speed to 20 so it can rotate
			if(currentSpeed == 0){
				currentSpeed = 20;
				currSpeedLabel.setText(String.valueOf(currentSpeed));
			}
			
			// Turn right and stay at same speed
			desiredVel[1] = (byte) (-1 * currentSpeed);
			desiredVel[0] = currentSpeed;
			
		}else if (e.getSource() == moveLeft){
			
			robotIsRotating = 1;
			// Robot is stopped, set its speed to 20 so it can rotate
			if(currentSpeed == 0){
				currentSpeed = 20;
				currSpeedLabel.setText(String.valueOf(currentSpeed));
			}
			
			// Turn left and stay at same speed
			desiredVel[0] = (byte) (-1 * currentSpeed);
			desiredVel[1] = currentSpeed;
			
		}else if (e.getSource() == moveStop){
			
			// Stop also ends a turn, so the next up press accelerates from 0 to 10 instead of
			// straightening.
			robotIsRotating = 0;
			desiredVel[0] = 0;
			desiredVel[1] = 0;
			currentSpeed = 0;
			currSpeedLabel.setText(String.valueOf(currentSpeed));
			
		}else if( e.getSource() == calibrateSensor){
			
			// The request bit stays set and is re-sent every 100 ms until the flags listener sees
			// the robot report 0x10.
			flagStatus |= 0x10;
			
		}
		
	}
	

}
