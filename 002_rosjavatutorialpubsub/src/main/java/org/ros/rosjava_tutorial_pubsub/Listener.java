/*
 * Runs a ROS node with a Swing dashboard for a two-wheeled robot. Subscriber callbacks take
 * proximity, ground, battery and compressed-camera messages and write them into progress bars and
 * an image label. Arrow keys, Enter, buttons and checkboxes change shared speed indexes, pivot
 * counters and a flag byte. Two cancellable loops publish the left/right wheel speeds and the flag
 * byte every 200 ms. Two Swing timers exist only after onStart: one runs timed in-place pivots,
 * and one runs obstacle avoidance from the latest proximity bytes, overwriting the same wheel
 * speeds the loops publish.
 */
package org.ros.rosjava_tutorial_pubsub;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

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
import std_msgs.UInt8;
import std_msgs.UInt8MultiArray;

/**
 * onStart registers this one object as the key listener on the main frame, on every button and on
 * every checkbox. It is also the item listener for the checkboxes and the action listener for the
 * buttons, so every input lands in the handlers below.
 */
public class Listener extends AbstractNodeMain implements KeyListener, ItemListener, ActionListener {

  /**
   * Indexes into motorsLabelValues for the left and right wheel readouts.
   */
  public static final int LEFT = 0;
  public static final int RIGHT = 1;

  /**
   * Counter to perform the initial calibration
   */	
  public int calibrationCounter = 0;

  /**
   * Wheel speeds in the values that motorsLoop copies into each published message; the key, button
   * and timer handlers all write them.
   */
  private int lSpeed = 0;
  private int rSpeed = 0;
  /**
   * The maximum speed index is ±13, so 13 × 26 = 338 stays under the cap of 350; only an added
   * rotation term, e.g. (13 + 1) × 26 = 364, gets clamped.
   */
  public static final int MAX_SPEED 	= 350;
  public static final int SPEED_STEP 	= 26;
  public static final int ROTATION_STEP 	= 5;
	
  public int currentSpeed 			= 0;
  /**
   * The code keeps currentSpeedIndex and currentRotationIndex within −13..13 by stepping them and
   * clamping at the limits.
   */
  public int currentSpeedIndex 		= 0;
  public int currentRotation 		= 0;
  public int currentRotationIndex 	= 0;
	
  public static final int NO_ROTATION 	= 0;
  public static final int ROTATE_LEFT 	= 1;
  public static final int ROTATE_RIGHT = 2;

  /**
   * pivotingTask acts only while pivotType is not NO_ROTATION, but it takes the turning side from
   * the sign of pivotCounter: positive ticks run one way and negative ticks the other.
   */
  public int pivotType = NO_ROTATION;
  public int pivotCounter = 0;
  Timer timer;

  /**
   * Bit field published on flagStatus: 1 speed controller, 2 soft acceleration, 4 obstacle
   * avoidance, 8 cliff avoidance, 0x10 calibration request.
   */
  private byte flagStatus = 0;
  private byte batteryValue = 0;

  /**
   * Replaced by each proximity message's array; autonomousTask reads indexes 0 to 3 of whatever
   * array is current.
   */
  private byte[] proxValues = new byte[4];
  private byte[] groundValues = new byte[4];

  /**
   * One array reused for every motor message: index 0 is the left speed, index 1 the right.
   */
  private short[] desiredVel = new short[2];

  JLabel[] proxLabels = {new JLabel("prox0: "), new JLabel("prox1: "), new JLabel("prox2 "), new JLabel("prox3: ")};

  JLabel[] proxLabelValues = {new JLabel("0"), new JLabel("0"), new JLabel("0"), new JLabel("0")};

  /**
   * The 0..255 range matches one unsigned sensor byte after masking with 0xFF.
   */
  JProgressBar[] proxBars = {new JProgressBar(JProgressBar.VERTICAL,0,255),new JProgressBar(JProgressBar.VERTICAL,0,255),new JProgressBar(JProgressBar.VERTICAL,0,255),new JProgressBar(JProgressBar.VERTICAL,0,255)};

  JLabel[] groundLabels = {new JLabel("ground0: "), new JLabel("ground1: "), new JLabel("ground2 "), new JLabel("ground3: ")};

  JLabel[] groundLabelValues = {new JLabel("0"), new JLabel("0"), new JLabel("0"), new JLabel("0")};

  JProgressBar[] groundBars = {new JProgressBar(JProgressBar.VERTICAL,0,255),new JProgressBar(JProgressBar.VERTICAL,0,255),new JProgressBar(JProgressBar.VERTICAL,0,255),new JProgressBar(JProgressBar.VERTICAL,0,255)};

  JLabel[] flagsLabelValues = {new JLabel("0"), new JLabel("0")};

  JLabel[] motorsLabelValues = {new JLabel("0"), new JLabel("0")};

  JLabel currSpeedLabel =  new JLabel(String.valueOf(currentSpeed));

  JCheckBox onOffController;

  JCheckBox onOffMicroAcc;

  JCheckBox onOffObstacleAvoidance;

  JCheckBox onOffCliffAvoidance;
	
  JCheckBox onOffAutonomous;

  JLabel imageLabel = new JLabel("");

  JPanel panel2;

  JButton moveFw;
  
  JButton moveBw;
  
  JButton moveRight;
  
  JButton moveLeft;
  
  JButton moveStop;
  
  JProgressBar batteryBar = new JProgressBar(0,100);
  
  JButton calibrateSensor;
	
  private boolean isAutonomous = false;
	
  Timer autonomousTimer;
	
  /**
   * Obstacle trigger for a side sum, lowered by how much that sum rose since the last tick (see
   * autonomousTask).
   */
  private int OBSTACLE_THR = 20;
	
  private int OBSTACLE_SPEED = 20;
	
  /**
   * Number of autonomousTask ticks a chosen turn is held; at the 20 ms timer that is about 400 ms.
   */
  private int SAME_DIR_COUNT = 20;
	
  /**
   * A single front sensor above this value turns a one-wheel turn into a spin in place.
   */
  private int OBSTACLE_TOO_NEAR_THR = 125;
	
  /**
   * Ticks left before autonomousTask re-evaluates the sensors; zero means evaluate on the next
   * tick.
   */
  private int maintainDirCounter = 0;
	
  private int sumSensorsX = 0;
  private int sumSensorsY = 0;
	
  /**
   * Front sensor sums per side, left from prox0 and prox1, right from prox2 and prox3, plus their
   * values from the previous evaluation, used as a rate term.
   */
  private int sumLeft = 0;
  private int sumRight = 0;
  private int sumLeftPrev = 0;
  private int sumRightPrev = 0;
	
  /**
   * Wheel speed used by autonomous driving; each manual key or button press overwrites it with the
   * resulting lSpeed.
   */
  private int baseSpeed = OBSTACLE_SPEED;
	
  private int OA_ROT_RIGHT = 0; //obstacle avoidance rotating on the right 
  private int OA_ROT_LEFT = 1; //obstacle avoidance rotating on the left 
  private int OA_FORWARD = 2; //obstacle avoidance while moving forward
	
  /**
   * Which way the current autonomous manoeuvre turns; it is checked only while maintainDirCounter
   * is above zero.
   */
  private int rotationDir = OA_ROT_RIGHT;

  public Subscriber<std_msgs.UInt8MultiArray> subscribProximity;

  public Subscriber<std_msgs.UInt8MultiArray> subscribGround;

  public Subscriber<std_msgs.UInt8> subscribBattery;

  public Subscriber<sensor_msgs.CompressedImage> subscribImage;
  
  public Publisher<std_msgs.Int16MultiArray> motorsPub;
  
  public Publisher<std_msgs.Int8> flagsPub;

  @Override
  public GraphName getDefaultNodeName() {
    return new GraphName("rosjava_tutorial_pubsub/listener");
  }

  /**
   * Creates the subscribers, builds both windows, starts the two publishing loops and creates the
   * timers, in that order. The timers are assigned last, so pivotingTask and autonomousTask can
   * only be started once this method has finished.
   */
  @Override
  public void onStart(ConnectedNode connectedNode) {
    subscribProximity =
        connectedNode.newSubscriber("proximity", std_msgs.UInt8MultiArray._TYPE);
    subscribProximity.addMessageListener(new MessageListener<std_msgs.UInt8MultiArray>() {
      @Override
      public void onNewMessage(std_msgs.UInt8MultiArray message) {

        // Keeps the received array itself, so later readers see the newest message until the next
        // one arrives.
        proxValues = message.getData();

        // ROS uint8 data comes back as signed Java bytes; the mask maps e.g. byte −56 to 200 for
        // the 0..255 bar.
        proxBars[0].setValue(proxValues[0] & 0x00FF);

        proxBars[1].setValue(proxValues[1] & 0x00FF);

        proxBars[2].setValue(proxValues[2] & 0x00FF);

        proxBars[3].setValue(proxValues[3] & 0x00FF);
		  
        // Calibration handshake: the calibrate button resets this counter and sets bit 0x10. The
        // bit stays set for the next three proximity messages and is cleared on the fourth and
        // every later one.
        // Locked as the checkboxes and the calibrate button are, which change the same byte.
        synchronized (Listener.this) {
          if (calibrationCounter < 3) {
            calibrationCounter++;
          } else {
            flagStatus &= ~0x10;
            flagsLabelValues[1].setText(String.valueOf(flagStatus));
          }
        }
      }
    });

    subscribGround =
        connectedNode.newSubscriber("ground", std_msgs.UInt8MultiArray._TYPE);
    subscribGround.addMessageListener(new MessageListener<std_msgs.UInt8MultiArray>() {
      @Override
      public void onNewMessage(std_msgs.UInt8MultiArray message) {

        groundValues = message.getData();

        // The bars are placed left to right at x = 198, 248, 288 and 338, so the sensor array is
        // shown in reverse order, index 3 on the leftmost bar.
        groundBars[0].setValue(groundValues[3] & 0x00FF);

        groundBars[1].setValue(groundValues[2] & 0x00FF);

        groundBars[2].setValue(groundValues[1] & 0x00FF);

        groundBars[3].setValue(groundValues[0] & 0x00FF);

      }
    });

    subscribBattery =
        connectedNode.newSubscriber("battery", std_msgs.UInt8._TYPE);
    subscribBattery.addMessageListener(new MessageListener<std_msgs.UInt8>() {
      @Override
      public void onNewMessage(std_msgs.UInt8 message) {

         batteryValue = message.getData();
        
        // The byte goes to the bar without masking; the bar's range is 0..100.
        batteryBar.setValue(batteryValue);
      }
    });

    subscribImage =
        connectedNode.newSubscriber("camera/image/compressed", sensor_msgs.CompressedImage._TYPE);
    subscribImage.addMessageListener(new MessageListener<sensor_msgs.CompressedImage>() {
      @Override
      public void onNewMessage(sensor_msgs.CompressedImage message) {

        // Each frame is decoded on its own from the message's compressed bytes.
        InputStream istream = new ByteArrayInputStream( message.getData() );
        try
        {
          BufferedImage bImage = ImageIO.read( istream );
          // ImageIO.read returns null rather than throwing when no registered reader accepts the
          // data, so it is turned into an IOException for the shared catch, which prints the
          // message and keeps the previous icon.
          if ( bImage == null ) throw new IOException( "No image reader can decode the frame" );

          ImageIcon imageIcon = new ImageIcon( bImage );

          imageLabel.setIcon( new RotatedIcon(imageIcon, RotatedIcon.Rotate.DOWN ));

        }
        catch( IOException ioexception )
        {
          System.out.println( ioexception.getMessage() );
        }
      }
    });
    // Local panel painted with fixed coordinates meant for its 160×220 bounds, drawing the robot
    // from above; it does not scale with the panel size.
    final class WheelPhoneTop extends JPanel {

      public void paint(Graphics g) {
        // Draw with wheelphone top cover
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(Color.lightGray);
        g2.fillRect (5,70,140,140);
        g2.fillOval(5,0,140,140);
        g2.setPaint(Color.BLACK);
        g2.fillRect (35,125,80,30);
        g2.fillOval(0,90,10,100);
        g2.fillOval(140,90,10,100);
      }

    }

    WheelPhoneTop wpt = new WheelPhoneTop();

    final class WheelPhoneFront extends JPanel {
      public void paint(Graphics g) {
        // Draw wheelphone frontal view
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(Color.lightGray);
        g2.fillRect (5,50,140,70);
        g2.fillOval(5,85,140,70);
        g2.setPaint(Color.BLACK);
        g2.fillRect (35,10,80,90);
        g2.fillOval(0,35,10,100);
        g2.fillOval(140,35,10,100);
      }

    }


    WheelPhoneFront wpf = new WheelPhoneFront();


    JFrame frame = new JFrame("Sensors");
    // Closing the window calls onExit instead of hiding it, so the ROS subscribers and publishers
    // are shut down before the process exits.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.setSize(380, 830);
    frame.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent evt)
      {
        onExit();
      }
    });

    final JPanel panel = new JPanel();

    // With no layout manager, every component below must be given explicit bounds or it has zero
    // size and does not show.
    panel.setLayout(null);

    // Label for Title
    JLabel logoTitle = new JLabel();
    logoTitle.setIcon(new ImageIcon("wheelphone-font.jpg"));
    logoTitle.setBounds(40,10,300,80);
    panel.add(logoTitle);

    // Label for proximity sensors
    JLabel lblProximity = new JLabel("Proximity sensors");
    lblProximity.setBounds(30,100,150,20);
    panel.add(lblProximity);

    // Label for ground sensors
    JLabel lblGrounds = new JLabel("Ground sensors");
    lblGrounds.setBounds(220,100,150,20);
    panel.add(lblGrounds);

    int k = 0;

    for (k = 0; k < 4; k++)  {
      proxBars[k].setStringPainted(true);
      proxBars[k].setValue(0);
      groundBars[k].setStringPainted(true);
      groundBars[k].setValue(0);
    }

    proxBars[0].setBounds(33,140,14,50);

    proxBars[1].setBounds(63,120,14,50);

    proxBars[2].setBounds(93,120,14,50);

    proxBars[3].setBounds(123,140,14,50);

    groundBars[0].setBounds(198,270,14,50);

    groundBars[1].setBounds(248,290,14,50);

    groundBars[2].setBounds(288,290,14,50);

    groundBars[3].setBounds(338,270,14,50);

    for (k = 0; k < 4; k++)  {
      panel.add(proxBars[k]);
      panel.add(groundBars[k]);
    }

    // Add top cover
    wpt.setBounds(10, 180, 160, 220);
    panel.add(wpt);

    wpf.setBounds(200, 130, 160, 160);
    panel.add(wpf);

    calibrateSensor = new JButton();
    calibrateSensor.setBounds(185,360,190,40);
    // Each focusable control gets the key listener too, because key events go to the component
    // with focus, not to the frame.
    calibrateSensor.addKeyListener(this);
    calibrateSensor.addActionListener(this);
    calibrateSensor.setLayout(new BorderLayout());
    // The button uses a BorderLayout so that two labels can stack its text on two lines.
    JLabel label1 = new JLabel("Calibrate sensors");
    JLabel label2 = new JLabel("and reset odometry");
    calibrateSensor.add("North",label1);
    calibrateSensor.add("South",label2);
    panel.add(calibrateSensor);

    // Label for battery
    JLabel lblBattery = new JLabel("Battery: ");
    lblBattery.setBounds(10,430,70,20);
    panel.add(lblBattery);

    // Progress Bar for Battery
    batteryBar.setBounds(90,430,200,20);
    batteryBar.setStringPainted(true);

    panel.add(batteryBar);

    JLabel lblFlags = new JLabel("Flags: ");
    lblFlags.setBounds(10,460,70,20);
    panel.add(lblFlags);

    flagsLabelValues[1].setBounds(90,460,100,20);
    panel.add(flagsLabelValues[1]);

    // Checkboxes for flags
    onOffController = new JCheckBox("Speed controller");
    // Each checkbox toggles one bit in flagStatus via itemStateChanged; the change reaches the
    // robot on the next flagsLoop publish.
    onOffController.addItemListener(this);
    onOffController.setBounds(10,490,170,20);
    panel.add(onOffController);
    onOffController.addKeyListener(this);

    onOffMicroAcc = new JCheckBox("Soft acceleration");
    onOffMicroAcc.addItemListener(this);
    onOffMicroAcc.setBounds(190,490,170,20);
    panel.add(onOffMicroAcc);
    onOffMicroAcc.addKeyListener(this);

    onOffObstacleAvoidance = new JCheckBox("Obstacle avoidance");
    onOffObstacleAvoidance.addItemListener(this);
    onOffObstacleAvoidance.setBounds(10,520,170,20);
    panel.add(onOffObstacleAvoidance);
    onOffObstacleAvoidance.addKeyListener(this);

    onOffCliffAvoidance = new JCheckBox("Cliff avoidance");
    onOffCliffAvoidance.addItemListener(this);
    onOffCliffAvoidance.setBounds(190,520,170,20);
    panel.add(onOffCliffAvoidance);
    onOffCliffAvoidance.addKeyListener(this);

    // Label for left speed
    JLabel lblLeftSpeed = new JLabel("Left: ");
    lblLeftSpeed.setBounds(130,550,50,20);
    panel.add(lblLeftSpeed);

    motorsLabelValues[LEFT].setBounds(180,550,100,20);
    panel.add(motorsLabelValues[LEFT]);

    // Label for right speed
    JLabel lblRightSpeed = new JLabel("Right: ");
    lblRightSpeed.setBounds(250,550,50,20);
    panel.add(lblRightSpeed);

    motorsLabelValues[RIGHT].setBounds(300,550,50,20);
    panel.add(motorsLabelValues[RIGHT]);


    // Four buttons for forward/backward/left/right plus a stop button

    moveFw = new JButton();
    moveFw.setIcon(new ImageIcon("up-arrow.png"));
    moveFw.setBounds(70,580,50,50);
    moveFw.addKeyListener(this);
    moveFw.addActionListener(this);

    moveBw = new JButton();
    moveBw.setIcon(new ImageIcon("down-arrow.png"));
    moveBw.setBounds(70,700,50,50);
    moveBw.addKeyListener(this);
    moveBw.addActionListener(this);

    moveRight = new JButton();
    moveRight.setIcon(new ImageIcon("right-arrow.png"));
    moveRight.setBounds(130,640,50,50);
    moveRight.addKeyListener(this);
    moveRight.addActionListener(this);

    moveLeft = new JButton();
    moveLeft.setIcon(new ImageIcon("left-arrow.png"));
    moveLeft.setBounds(10,640,50,50);
    moveLeft.addKeyListener(this);
    moveLeft.addActionListener(this);

    moveStop = new JButton();
    moveStop.setIcon(new ImageIcon("stop.png"));
    moveStop.setBounds(70,640,50,50);
    moveStop.addKeyListener(this);
    moveStop.addActionListener(this);

    panel.add(moveFw);
    panel.add(moveLeft);
    panel.add(moveStop);
    panel.add(moveRight);
    panel.add(moveBw);

    JLabel logo = new JLabel();
    logo.setIcon(new ImageIcon("WheelphoneLogo.png"));
    logo.setBounds(200,580,150,150);
    panel.add(logo);

    onOffAutonomous = new JCheckBox("Autonomous");
    onOffAutonomous.addItemListener(this);
    onOffAutonomous.setBounds(10,770,170,20);
    panel.add(onOffAutonomous);
    onOffAutonomous.addKeyListener(this);


    frame.getContentPane().add(panel);
    frame.setVisible(true);
    frame.addKeyListener(this);



    JFrame imageFrame = new JFrame("Image");
    // This window has no window listener, so its close button does nothing.
    imageFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    imageFrame.setSize(480, 800);


    panel2 = new JPanel();
    GridLayout gridLayout = new GridLayout(1,1);
    panel2.setLayout(gridLayout);

    panel2.add(imageLabel);

    imageFrame.getContentPane().add(panel2);
    imageFrame.setVisible(true);

    // Places the image window against the right edge of the sensor window, since the sensor
    // frame's position and size are already set.
    imageFrame.setLocation(frame.getX() + frame.getWidth(), frame.getY());

    // Left Speed, Right Speed

    motorsPub = connectedNode.newPublisher("motorSpeed", std_msgs.Int16MultiArray._TYPE);
    // Publishes the current wheel speeds every 200 ms, whatever handler last set them; the casts
    // fit because every value assigned to lSpeed or rSpeed stays within ±350.
    final CancellableLoop motorsLoop = new CancellableLoop() {
      @Override
      protected void setup() {

        desiredVel[0] = (short)lSpeed;
        desiredVel[1] = (short)rSpeed;

      }

      @Override
      protected void loop() throws InterruptedException {

        desiredVel[0] = (short)lSpeed;
        desiredVel[1] = (short)rSpeed;

        std_msgs.Int16MultiArray value = motorsPub.newMessage();

        // The same desiredVel array is handed to every message and refilled in place on each
        // iteration.
        value.setData( desiredVel );

        motorsPub.publish( value );

        Thread.sleep(200);

      }
    };
    // The node runs the loop repeatedly on its own thread until the node shuts down or the loop is
    // cancelled.
    connectedNode.executeCancellableLoop( motorsLoop );

    
    flagsPub = connectedNode.newPublisher("flagStatus", std_msgs.Int8._TYPE);
    // Publishes the flag byte every 200 ms, so a bit change, including the calibration bit, goes
    // out on the next iteration.
    final CancellableLoop flagsLoop = new CancellableLoop() {
      @Override
      protected void setup() {
      }

      @Override
      protected void loop() throws InterruptedException {

        std_msgs.Int8 value = flagsPub.newMessage();

        value.setData( flagStatus );

        flagsPub.publish( value );

        Thread.sleep(200);

      }
    };
    connectedNode.executeCancellableLoop( flagsLoop );

    
    // The pivot timer fires every 50 ms and the autonomous timer every 20 ms; both are created
    // stopped and started by the handlers.
    timer = new Timer(50, pivotingTask);
 	autonomousTimer = new Timer(20, autonomousTask);
      
  }

  
  /**
   * Runs a timed pivot: each tick moves pivotCounter one step toward zero while one wheel turns at
   * 20. One press while stopped adds or subtracts 40, which gives about 40 × 50 ms = 2 s of
   * turning.
   */
  ActionListener pivotingTask = new ActionListener() 
  {
		
    @Override public void actionPerformed(ActionEvent evt) 
    {
			
      if (pivotType != NO_ROTATION) {
				
        // When the counter reaches zero, both wheels stop and the timer stops itself. A left press
        // (+40) while a right pivot still has −40 left therefore brings the counter to 0, and the
        // next tick ends the pivot.
        if (pivotCounter == 0) {
					
          lSpeed = 0;
          rSpeed = 0;
			    	
          pivotType = NO_ROTATION;
				
          timer.stop();
			    	
        }
		   
        else if (pivotCounter > 0) {
	      	  // A positive count drives only the right wheel; the negative branch mirrors it on
	      	  // the left wheel.
	      	  pivotCounter--;
	          lSpeed = 0;
	          rSpeed = 20;
   	      }
         else {
	          pivotCounter++;
	          lSpeed = 20;
	          rSpeed = 0;
       	  }
      }
    }
  };

  /**
   * Obstacle avoidance on the Swing timer thread: it either holds the current turn or re-evaluates
   * the front sensors and starts a new turn held for SAME_DIR_COUNT ticks.
   */
  ActionListener autonomousTask = new ActionListener() 
  {
		
    @Override public void actionPerformed(ActionEvent evt) 
    {
			
      // While a turn is held, the speeds are left as they are unless a sensor on the turning side
      // gets closer than OBSTACLE_TOO_NEAR_THR, which switches to a spin in place.
      if (maintainDirCounter > 0) {
        maintainDirCounter--;
        if (rotationDir == OA_ROT_RIGHT) {
          if (((proxValues[0] & 0x00FF) > OBSTACLE_TOO_NEAR_THR) || ((proxValues[1] & 0x00FF) > OBSTACLE_TOO_NEAR_THR)) {
            lSpeed = baseSpeed;
            rSpeed = -baseSpeed;
          }
        }
        if (rotationDir == OA_ROT_LEFT) {
          if (((proxValues[2] & 0x00FF) > OBSTACLE_TOO_NEAR_THR) || ((proxValues[3] & 0x00FF) > OBSTACLE_TOO_NEAR_THR)) {
            lSpeed = -baseSpeed;
            rSpeed = baseSpeed;
          }
        }
      } else {
        // Without an obstacle the robot drives straight at baseSpeed; a baseSpeed of 0, e.g. after
        // Stop or Enter, leaves it standing.
        lSpeed = baseSpeed;
        rSpeed = baseSpeed;
        rotationDir = OA_FORWARD;
		  
        sumLeftPrev = sumLeft;
        sumRightPrev = sumRight;
        sumLeft = (proxValues[0] & 0x00FF) + (proxValues[1] & 0x00FF);
        sumRight = (proxValues[2] & 0x00FF) + (proxValues[3] & 0x00FF);
        // Ties, including both sums 0, go to the right-hand branch, whose threshold test fails for
        // 0, so the robot keeps going forward.
        if (sumLeft > sumRight) {
          // The test is sumLeft > 20 − (sumLeft − sumLeftPrev). With sumLeft = 15 and sumLeftPrev
          // = 5 it becomes 15 > 10 and triggers; a falling reading, 15 after 25, needs 15 > 30 and
          // does not.
          if (sumLeft > (OBSTACLE_THR - (sumLeft - sumLeftPrev))) {
            if (((proxValues[0] & 0x00FF) > OBSTACLE_TOO_NEAR_THR) || ((proxValues[1] & 0x00FF) > OBSTACLE_TOO_NEAR_THR)) {
              lSpeed = baseSpeed;
              rSpeed = -baseSpeed;
            } else {
              lSpeed = baseSpeed;
              rSpeed = 0;
            }
            // Commits to the turn so the next 20 ticks skip re-evaluation, which keeps the robot
            // from switching direction on every small sensor change.
            maintainDirCounter = SAME_DIR_COUNT;
            rotationDir= OA_ROT_RIGHT;
          }
        } else {
          if (sumRight > (OBSTACLE_THR - (sumRight - sumRightPrev))) {
            if (((proxValues[2] & 0x00FF) > OBSTACLE_TOO_NEAR_THR) || ((proxValues[3] & 0x00FF) > OBSTACLE_TOO_NEAR_THR)) {
              lSpeed = -baseSpeed;
              rSpeed = baseSpeed;
            } else {
              lSpeed = 0;
              rSpeed = baseSpeed;
            }
            maintainDirCounter = SAME_DIR_COUNT;
            rotationDir= OA_ROT_LEFT;
          }
        }
		    	
        // The readouts are refreshed only on evaluation ticks, not while a turn is being held.
        motorsLabelValues[LEFT].setText(String.valueOf(lSpeed));
        motorsLabelValues[RIGHT].setText(String.valueOf(rSpeed));
		    	
      }
    }
  };


  /**
   * The left-arrow test stands apart from the right/up/down/Enter chain, but the events are
   * exclusive. Every key, including unrelated ones, falls through to the speed mixing at the end,
   * which recomputes lSpeed, rSpeed and baseSpeed from the indexes.
   */
  @Override public void keyPressed(KeyEvent e) {

    if (e.getKeyCode() == KeyEvent.VK_LEFT) {
      // At standstill a turn key queues a timed pivot instead of changing the rotation index; the
      // mixing below then sets both speeds to 0 until the timer's first tick.
      if (currentSpeedIndex == 0) {
        pivotType = ROTATE_LEFT;
        pivotCounter += 40;
        if (!timer.isRunning()) {
          timer.start();
        }
      } else {
        // At speed indexes −2..2 a turn changes the rotation index by one. Faster, the step is
        // |speed|/3 with integer division, e.g. 3 at speed 9, so turning keeps pace with speed.
        if (Math.abs(currentSpeedIndex) < 3)
          {
            if (currentRotationIndex < 13) {
              currentRotationIndex += 1;
            } else {
              currentRotationIndex = 13;
            }
          } else {

          // Reaching the limit snaps the index to 13. At speed 9, rotation 9 becomes 12, but
          // rotation 10 (not below 13 − 3) jumps straight to 13.
          if (currentSpeedIndex>=0){
            if ( currentRotationIndex < ( 13- currentSpeedIndex/3) ) {
              currentRotationIndex += currentSpeedIndex/3;
            } else {
              currentRotationIndex = 13;
            }
          }else {
            if ( currentRotationIndex <  (13 + currentSpeedIndex/3)  ) {
              currentRotationIndex -= currentSpeedIndex/3;
            } else {
              currentRotationIndex = 13;
            }
          }
        }
			}
    }
    if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
      if (currentSpeedIndex == 0) {
        pivotType = ROTATE_RIGHT;
        pivotCounter -= 40;
        if (!timer.isRunning()) {
          timer.start();
        }
      } else {
        if (Math.abs(currentSpeedIndex) < 3)
          {
            if (currentRotationIndex > -13) {
              currentRotationIndex -= 1;
            } else {
              currentRotationIndex = -13;
            }
          } else {


          if (currentSpeedIndex>=0){
            if ( currentRotationIndex > (-13 + currentSpeedIndex/3) ) {
              currentRotationIndex -= currentSpeedIndex/3;
            } else {
              currentRotationIndex = -13;
            }
          }else {
            if ( currentRotationIndex > (-13 - currentSpeedIndex/3) ) {
              currentRotationIndex += currentSpeedIndex/3;
            } else {
              currentRotationIndex = -13;
            }
          }
        }
			}
		}
		else if (e.getKeyCode() == KeyEvent.VK_UP) {
			
			// While turning, the first forward or back press only straightens the course; the next
			// press changes speed. Either press cancels a pending pivot.
			if (currentRotationIndex == 0) {
				if (currentSpeedIndex < 13) {
					currentSpeedIndex += 1;
				}
				else {
					currentSpeedIndex = 13;
				}
			} else {
				currentRotationIndex = 0;
			}
			pivotCounter = 0;
			pivotType = NO_ROTATION;
			
		}
		else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			
			if (currentRotationIndex == 0) {

				if (currentSpeedIndex > -13) {
					currentSpeedIndex -= 1;
				}
				else {
					currentSpeedIndex = -13;
				}
			} else {
				currentRotationIndex = 0;
			}
			pivotCounter = 0;
			pivotType = NO_ROTATION;
		}
		
		else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			
			currentSpeedIndex = 0;
			currentRotationIndex = 0;
			pivotCounter = 0;
			pivotType = NO_ROTATION;
		}
		
		// Differential mix: going forward, speed 5 with rotation 2 gives right 7 and left 3. In
		// reverse the signs of the rotation term swap, so speed −5 with rotation 2 gives right −7
		// and left −3.
		if (currentSpeedIndex >= 0) {
			rSpeed = currentSpeedIndex + currentRotationIndex;
			lSpeed = currentSpeedIndex - currentRotationIndex;
		} else {
			rSpeed = currentSpeedIndex - currentRotationIndex;
			lSpeed = currentSpeedIndex + currentRotationIndex;
		}
		// Scales indexes to wheel units: right 7 × 26 = 182, left 3 × 26 = 78.
		rSpeed *= SPEED_STEP;
		lSpeed *= SPEED_STEP;
			
		// Each wheel is clamped on its own, so at the limit the difference between the wheels, and
		// with it the turn, gets smaller.
		if (rSpeed > MAX_SPEED) {
			rSpeed = MAX_SPEED;
		}
		if (rSpeed < -MAX_SPEED) {
			rSpeed = -MAX_SPEED;
		}
		if (lSpeed > MAX_SPEED) {
			lSpeed = MAX_SPEED;
		}
		if (lSpeed < -MAX_SPEED) {
			lSpeed = -MAX_SPEED;
		}
		
		motorsLabelValues[LEFT].setText(String.valueOf(lSpeed));
		motorsLabelValues[RIGHT].setText(String.valueOf(rSpeed));
		
		// Hands the manual left-wheel speed to autonomous mode as its cruising speed; a pure turn
		// can make it negative or zero.
		baseSpeed = lSpeed;
		
  }

  @Override public void keyReleased(KeyEvent e) {
	  
  }

  @Override public void keyTyped(KeyEvent e) {
	  
  }
  
  /**
   * Holds the same lock as the proximity callback's calibration block and actionPerformed, so
   * read-modify-write updates of flagStatus from those paths do not interleave.
   */
  public synchronized void itemStateChanged(ItemEvent e) {

    Object source = e.getItemSelectable();
		
    if (source == onOffController) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        flagStatus &= ~1;
      } else {
        flagStatus |= 1;
      }
    }
	 
    else if (source == onOffMicroAcc) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        flagStatus &= ~2;
      } else {
        flagStatus |= 2;
      }
    }
	 
    else if (source == onOffObstacleAvoidance) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        flagStatus &= ~4;
      } else {
        flagStatus |= 4;
      }
    }
	  
    else if (source == onOffCliffAvoidance) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        flagStatus &= ~8;
      } else {
        flagStatus |= 8;
      }
    }
	  
    else if (source == onOffAutonomous) {
      // Unchecking stops the timer and zeroes the wheels at once; otherwise the last autonomous
      // speeds would keep being published.
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        isAutonomous = false;
        if (autonomousTimer.isRunning()) {
          autonomousTimer.stop();
        }
        lSpeed = 0;
        rSpeed = 0;
			  
        motorsLabelValues[LEFT].setText(String.valueOf(lSpeed));
        motorsLabelValues[RIGHT].setText(String.valueOf(rSpeed));
      } else {
        // While the timer runs, it overwrites lSpeed and rSpeed every 20 ms, so manual presses
        // take effect only through baseSpeed.
        isAutonomous = true;
        if (!autonomousTimer.isRunning()) {
          autonomousTimer.start();
        }
      }
    }
	  
    flagsLabelValues[1].setText( String.valueOf(flagStatus) );
  }
  
  /**
   * The button counterpart of keyPressed with the same step, clamp and pivot rules, plus the
   * calibrate button; it ends with the same mixing, so any button press recomputes both speeds and
   * baseSpeed.
   */
  @Override
  public synchronized void actionPerformed(ActionEvent ae) {
	  
    if (ae.getSource() == moveFw){
      if (currentRotationIndex == 0) {
        if (currentSpeedIndex < 13) {
          currentSpeedIndex += 1;
        } else {
          currentSpeedIndex = 13;
        }
      } else {
        currentRotationIndex = 0;
      }
      pivotCounter = 0;
      pivotType = NO_ROTATION;
    } else if (ae.getSource() == moveBw){
      if (currentRotationIndex == 0) {

        if (currentSpeedIndex > -13) {
          currentSpeedIndex -= 1;
        } else {
          currentSpeedIndex = -13;
        }
      } else {
        currentRotationIndex = 0;
      }
      pivotCounter = 0;
      pivotType = NO_ROTATION;
    } else if (ae.getSource() == moveRight){
      if (currentSpeedIndex == 0) {
        pivotType = ROTATE_RIGHT;
        pivotCounter -= 40;
        if (!timer.isRunning()) {
          timer.start();
        }
      } else {
        if (Math.abs(currentSpeedIndex) < 3)
          {
            if (currentRotationIndex > -13) {
              currentRotationIndex -= 1;
            } else {
              currentRotationIndex = -13;
            }
          } else {


          if (currentSpeedIndex>=0){
            if ( currentRotationIndex > (-13 + currentSpeedIndex/3) ) {
              currentRotationIndex -= currentSpeedIndex/3;
            } else {
              currentRotationIndex = -13;
            }
          }else {
            if ( currentRotationIndex > (-13 - currentSpeedIndex/3) ) {
              currentRotationIndex += currentSpeedIndex/3;
            } else {
              currentRotationIndex = -13;
            }
          }
        }
      }
    } else if (ae.getSource() == moveLeft){
      if (currentSpeedIndex == 0) {
        pivotType = ROTATE_LEFT;
        pivotCounter += 40;
        if (!timer.isRunning()) {
          timer.start();
        }
      } else {
        if (Math.abs(currentSpeedIndex) < 3)
          {
            if (currentRotationIndex < 13) {
              currentRotationIndex += 1;
            } else {
              currentRotationIndex = 13;
            }
          } else {

          if (currentSpeedIndex>=0){
            if ( currentRotationIndex < ( 13- currentSpeedIndex/3) ) {
              currentRotationIndex += currentSpeedIndex/3;
            } else {
              currentRotationIndex = 13;
            }
          }else {
            if ( currentRotationIndex <  (13 + currentSpeedIndex/3)  ) {
              currentRotationIndex -= currentSpeedIndex/3;
            } else {
              currentRotationIndex = 13;
            }
          }
        }
      }

    } else if (ae.getSource() == moveStop){
      currentSpeedIndex = 0;
      currentRotationIndex = 0;
      pivotCounter = 0;
      pivotType = NO_ROTATION;
    } else if (ae.getSource() == calibrateSensor) {
      // Restarts the handshake counter used by the proximity callback and raises bit 0x10; the bit
      // stays in flagStatus until the fourth proximity message after this.
      calibrationCounter = 0;
      flagStatus |= 0x10;
      flagsLabelValues[1].setText(String.valueOf(flagStatus));
    }
	  
    // Repeats keyPressed's mixing, scaling and clamping; a change to the formula has to be made in
    // both places.
    if (currentSpeedIndex >= 0) {
      rSpeed = currentSpeedIndex + currentRotationIndex;
      lSpeed = currentSpeedIndex - currentRotationIndex;
    } else {
      rSpeed = currentSpeedIndex - currentRotationIndex;
      lSpeed = currentSpeedIndex + currentRotationIndex;
    }
    rSpeed *= SPEED_STEP;
    lSpeed *= SPEED_STEP;
			
    if (rSpeed > MAX_SPEED) {
      rSpeed = MAX_SPEED;
    }
    if (rSpeed < -MAX_SPEED) {
      rSpeed = -MAX_SPEED;
    }
    if (lSpeed > MAX_SPEED) {
      lSpeed = MAX_SPEED;
    }
    if (lSpeed < -MAX_SPEED) {
      lSpeed = -MAX_SPEED;
    }
		
    motorsLabelValues[LEFT].setText(String.valueOf(lSpeed));
    motorsLabelValues[RIGHT].setText(String.valueOf(rSpeed));
		
    baseSpeed = lSpeed;
	  
  }

  /**
   * Stops all four subscriptions and both publishers before the process ends; it assumes onStart
   * has already assigned every one of them.
   */
  public void onExit()
  {
    // release all the underlying resources
    this.subscribProximity.shutdown();

    this.subscribGround.shutdown();

    this.subscribBattery.shutdown();

    this.subscribImage.shutdown();
    
    this.motorsPub.shutdown();
    
    this.flagsPub.shutdown();

    // Ends the whole JVM, including the node's publishing loops and both Swing windows.
    System.exit(0);
  }

}
