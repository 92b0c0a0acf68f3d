/*
 * Runs a ROS node that shows a robot's proximity, ground, battery and camera topics in two Swing
 * windows and drives the robot from arrow keys, buttons and checkboxes. Subscriber callbacks write
 * the latest readings into progress bars and the image label. Key and button handlers turn a speed
 * index and a rotation index into the wheel speeds lSpeed and rSpeed. Checkboxes and the calibrate
 * button set bits of flagStatus, and two cancellable loops publish those shared fields every 200
 * ms. A Swing timer, created last in onStart, drives timed pivots while the robot is at rest, and
 * onExit shuts every topic down before ending the process.
 */
package org.ros.rosjava_tutorial_pubsub;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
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

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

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
 * A simple {@link Subscriber} {@link NodeMain}.
 */
public class Listener extends AbstractNodeMain implements KeyListener, ItemListener, ActionListener {
    /**
     * Indexes into motorsLabelValues, picking the left or right wheel label.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int RECT_CENTER_X = 0;
    public static final int RECT_CENTER_Y = 1;
    public static final int RECT_WIDTH = 2;
    public static final int RECT_HEIGHT = 3;

    public static final int RECT_BOTTOM = 4;
    public static final int RECT_LEFT = 5;
    public static final int RECT_RIGHT = 6;
    public static final int RECT_TOP = 7;

    public static final int LEFT_EYE_X = 8;
    public static final int LEFT_EYE_Y = 9;
    public static final int RIGHT_EYE_X = 10;
    public static final int RIGHT_EYE_Y = 11;

    public static final int MOUTH_X = 12;
    public static final int MOUTH_Y = 13;

    public static final int SCORE = 14;

    /**
     * Wheel speeds written by the key, button and pivot handlers and read by the motor publishing
     * loop; the handlers keep them within ±MAX_SPEED, and the pivot timer sets ±15.
     */
    private int lSpeed = 0;
    private int rSpeed = 0;
    /**
     * Each index step is worth SPEED_STEP units, so 13 forward steps alone give 338, just under
     * MAX_SPEED = 350; the clamp only bites once rotation is added, e.g. (13 + 2) * 26 = 390
     * becomes 350.
     */
    public static final int MAX_SPEED = 350;
    public static final int SPEED_STEP = 26;
    public static final int ROTATION_STEP = 5;

    public int currentSpeed = 0;
    /**
     * The handlers keep currentSpeedIndex and currentRotationIndex each within -13 to 13; positive
     * rotation turns left, since moving forward it raises the right wheel and lowers the left.
     */
    public int currentSpeedIndex = 0;
    public int currentRotation = 0;
    public int currentRotationIndex = 0;

    public static final int NO_ROTATION = 0;
    public static final int ROTATE_LEFT = 1;
    public static final int ROTATE_RIGHT = 2;

    /**
     * pivotType only marks a pivot as active; the direction comes from the sign of pivotCounter,
     * which counts the 50 ms timer ticks left: positive spins left, negative spins right.
     */
    public int pivotType = NO_ROTATION; //0 - no rotation,  1 - left pivot, 2 ... right pivot
    public int pivotCounter = 0;
    private int robotIsRotating = NO_ROTATION; //1 left, 2 right,

    /**
     * Bit field published on flagStatus: 1 speed controller, 2 soft acceleration, 4 obstacle
     * avoidance, 8 cliff avoidance, 0x10 calibration request.
     */
    private byte flagStatus = 0;
    private byte batteryValue = 0;

    /**
     * Replaced by each message's data array, so the four-element initial size only holds until the
     * first message.
     */
    private byte proxValues[] = new byte[4];
    private byte groundValues[] = new byte[4];

    /**
     * Reused for every motor message: index 0 left wheel, index 1 right wheel, narrowed from int
     * to short.
     */
    private short desiredVel[] = new short[2];

    JLabel proxLabels[] = {new JLabel("prox0: "),
            new JLabel("prox1: "),
            new JLabel("prox2 "),
            new JLabel("prox3: ")};
    JLabel proxLabelValues[] = {new JLabel("0"),
            new JLabel("0"),
            new JLabel("0"),
            new JLabel("0")};
    /**
     * Bars span 0 to 255, matching a sensor byte read as unsigned.
     */
    JProgressBar proxBars[] = {new JProgressBar(JProgressBar.VERTICAL, 0, 255), new JProgressBar(JProgressBar.VERTICAL, 0, 255), new JProgressBar(JProgressBar.VERTICAL, 0, 255),
            new JProgressBar(JProgressBar.VERTICAL, 0, 255)};

    JLabel groundLabels[] = {new JLabel("ground0: "),
            new JLabel("ground1: "),
            new JLabel("ground2 "),
            new JLabel("ground3: ")};
    JLabel groundLabelValues[] = {new JLabel("0"),
            new JLabel("0"),
            new JLabel("0"),
            new JLabel("0")};
    JProgressBar groundBars[] = {new JProgressBar(JProgressBar.VERTICAL, 0, 255), new JProgressBar(JProgressBar.VERTICAL, 0, 255), new JProgressBar(JProgressBar.VERTICAL, 0, 255),
            new JProgressBar(JProgressBar.VERTICAL, 0, 255)};

    /**
     * Only element 1 is placed on the panel; it shows flagStatus in decimal, so with bits 0x10 and
     * 1 set it reads 17.
     */
    JLabel flagsLabelValues[] = {new JLabel("0"), new JLabel("0")};

    JLabel motorsLabelValues[] = {new JLabel("0"), new JLabel("0")};

    JLabel currSpeedLabel = new JLabel(String.valueOf(currentSpeed));
    JCheckBox onOffController;
    JCheckBox onOffMicroAcc;
    JCheckBox onOffObstacleAvoidance;
    JCheckBox onOffCliffAvoidance;

    JLabel imageLabel = new JLabel("");
    JPanel panel2;

    JButton moveFw;
    JButton moveBw;
    JButton moveRight;
    JButton moveLeft;
    JButton moveStop;

    /**
     * With string painting on, the bar text shows the value as a percent of its 0 to 100 range.
     */
    JProgressBar batteryBar = new JProgressBar(0, 100);
    JButton calibrateSensor;

    /**
     * Created at the end of onStart and driven by pivotingTask every 50 ms while a pivot runs.
     */
    Timer timer;

    /**
     * Counts proximity messages since the last calibrate click; the proximity listener decides
     * when bit 0x10 is cleared.
     */
    public int calibrationCounter = 0;

    public Subscriber<UInt8MultiArray> subscribProximity;
    public Subscriber<UInt8MultiArray> subscribGround;
    public Subscriber<UInt8> subscribBattery;
    public Subscriber<CompressedImage> subscribImage;
    public Publisher<Int16MultiArray> motorsPub;
    public Publisher<Int8> flagsPub;

    /**
     * Graph name the node registers under by default.
     */
    @Override
    public GraphName getDefaultNodeName() {
        return new GraphName("rosjava_tutorial_pubsub/listener");
    }

    /**
     * Wires everything in order: subscribers first, then both windows, then the motor and flag
     * publishers with their loops, and finally the pivot timer. The key and button handlers start
     * timer, which is assigned only in that last step.
     */
    @Override
    public void onStart(ConnectedNode connectedNode) {

        // Message callbacks run on rosjava's own threads rather than the Swing event thread.
        subscribProximity = connectedNode.newSubscriber("proximity", std_msgs.UInt8MultiArray._TYPE);
        subscribProximity.addMessageListener(new MessageListener<UInt8MultiArray>() {
            @Override
            public void onNewMessage(UInt8MultiArray message) {
                // The message array becomes the stored array; the lines below need at least four
                // entries and ignore any beyond four.
                proxValues = message.getData();

                // & 0xff reads each byte as unsigned, so a raw byte of -56 shows as 200 on the 0
                // to 255 bar.
                proxBars[0].setValue(proxValues[0] & 0xff);
                proxBars[1].setValue(proxValues[1] & 0xff);
                proxBars[2].setValue(proxValues[2] & 0xff);
                proxBars[3].setValue(proxValues[3] & 0xff);

                // After a calibration request, three proximity messages are counted before bit
                // 0x10 is cleared on the fourth. The counter also starts at 0, so right after
                // startup the first three messages leave the flags alone.
                // Locked as the checkboxes and the calibrate button are, which change the same byte.
                synchronized (Listener.this) {
                    if (calibrationCounter < 3) {
                        calibrationCounter++;
                    } else {
                        flagStatus = (byte) (flagStatus & (~0x10));
                        flagsLabelValues[1].setText(String.valueOf(flagStatus));
                    }
                }
            }
        });

        subscribGround = connectedNode.newSubscriber("ground", std_msgs.UInt8MultiArray._TYPE);
        subscribGround.addMessageListener(new MessageListener<UInt8MultiArray>() {
            @Override
            public void onNewMessage(UInt8MultiArray message) {
                groundValues = message.getData();

                // Bars are filled in reverse: the leftmost bar, groundBars[0] at x = 198, shows
                // the last array entry, groundValues[3].
                groundBars[0].setValue(groundValues[3] & 0xff);
                groundBars[1].setValue(groundValues[2] & 0xff);
                groundBars[2].setValue(groundValues[1] & 0xff);
                groundBars[3].setValue(groundValues[0] & 0xff);
            }
        });

        subscribBattery = connectedNode.newSubscriber("battery", std_msgs.UInt8._TYPE);
        subscribBattery.addMessageListener(new MessageListener<UInt8>() {
            @Override
            public void onNewMessage(UInt8 message) {
                // The raw signed byte is passed straight to the 0 to 100 bar.
                batteryValue = message.getData();
                batteryBar.setValue(batteryValue);
            }
        });

        subscribImage = connectedNode.newSubscriber("camera/image/compressed", sensor_msgs.CompressedImage._TYPE);
        subscribImage.addMessageListener(new MessageListener<CompressedImage>() {
            @Override
            public void onNewMessage(CompressedImage message) {
                // Decodes any format ImageIO has a reader for.
                ByteArrayInputStream bais = new ByteArrayInputStream(message.getData());
                try {
                    BufferedImage img = ImageIO.read(bais);
                    // ImageIO.read returns null instead of throwing when no reader matches, so
                    // this routes that case into the same catch; the label then keeps its previous
                    // frame.
                    if (img == null) throw new IOException("No image reader can decode the frame");
                    ImageIcon icn = new ImageIcon(img);
                    imageLabel.setIcon(new RotatedIcon(icn, RotatedIcon.Rotate.DOWN));
                } catch (IOException e) {
                    // Decode failures are only printed; the frame is dropped and the next message
                    // is tried afresh.
                    System.out.println(e.getMessage());
                }
            }
        });

        // Fixed drawing in panel coordinates: a grey square and circle, a black block and two tall
        // black ovals at the sides; nothing here reads node state.
        final class WheelPhoneTop extends JPanel {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(Color.lightGray);
                g2d.fillRect(5, 70, 140, 140);
                g2d.fillOval(5, 0, 140, 140);
                g2d.setPaint(Color.BLACK);
                g2d.fillRect(35, 125, 80, 30);
                g2d.fillOval(0, 90, 10, 100);
                g2d.fillOval(140, 90, 10, 100);
            }
        }
        WheelPhoneTop wheelPhoneTop = new WheelPhoneTop();

        // The same shapes rearranged into a second view, placed above the ground bars.
        final class WheelPhoneFront extends JPanel {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(Color.lightGray);
                g2d.fillRect(5, 50, 140, 70);
                g2d.fillOval(5, 85, 140, 70);
                g2d.setPaint(Color.BLACK);
                g2d.fillRect(35, 10, 80, 90);
                g2d.fillOval(0, 35, 10, 100);
                g2d.fillOval(140, 35, 10, 100);
            }
        }
        WheelPhoneFront wheelPhoneFront = new WheelPhoneFront();


        JFrame frame1 = new JFrame("Sensors");
        // Closing is routed through windowClosing so that onExit can shut the topics down before
        // the JVM exits.
        frame1.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame1.setSize(380, 800);
        frame1.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onExit();
            }
        });

        JPanel panel1 = new JPanel();
        // Null layout: every component below is placed with absolute setBounds pixel coordinates
        // in a 380 x 800 window.
        panel1.setLayout(null);

        JLabel wheelphoneLabel = new JLabel();
        // Image files are loaded by relative path from the process's working directory; a missing
        // file leaves the label without a visible picture.
        wheelphoneLabel.setIcon(new ImageIcon("wheelphone-font.jpg"));
        wheelphoneLabel.setBounds(40, 10, 300, 80);
        panel1.add(wheelphoneLabel);

        JLabel infraredLabel = new JLabel("Proximity sensors");
        infraredLabel.setBounds(30, 100, 150, 20);
        panel1.add(infraredLabel);

        JLabel groundLabel = new JLabel("Ground sensors");
        groundLabel.setBounds(220, 100, 150, 20);
        panel1.add(groundLabel);


        // PROX AND GROUND SENSORS
        for (int i = 0; i < 4; i++) {
            // String painting overlays each bar's percent of its 0 to 255 range.
            proxBars[i].setStringPainted(true);
            proxBars[i].setValue(0);

            groundBars[i].setStringPainted(true);
            groundBars[i].setValue(0);
        }
        // Prox bars form an arc: the outer two sit 20 px lower than the inner two.
        proxBars[0].setBounds(33, 140, 14, 50);
        proxBars[1].setBounds(63, 120, 14, 50);
        proxBars[2].setBounds(93, 120, 14, 50);
        proxBars[3].setBounds(123, 140, 14, 50);

        // Ground bars mirror that arc on the right half, outer ones 20 px higher.
        groundBars[0].setBounds(198, 270, 14, 50);
        groundBars[1].setBounds(248, 290, 14, 50);
        groundBars[2].setBounds(288, 290, 14, 50);
        groundBars[3].setBounds(338, 270, 14, 50);

        for (int i = 0; i < 4; i++) {
            panel1.add(proxBars[i]);
            panel1.add(groundBars[i]);
        }

        wheelPhoneTop.setBounds(10, 180, 160, 220);
        panel1.add(wheelPhoneTop);

        wheelPhoneFront.setBounds(200, 130, 160, 160);
        panel1.add(wheelPhoneFront);

        calibrateSensor = new JButton("Calibrate sensors");
        calibrateSensor.setBounds(185, 360, 190, 20);
        // Every control registers this key listener too, so arrow keys keep steering whichever
        // control holds focus.
        calibrateSensor.addKeyListener(this);
        calibrateSensor.addActionListener(this);
        panel1.add(calibrateSensor);

        JLabel batteryLabel = new JLabel("Battery: ");
        batteryLabel.setBounds(10, 430, 70, 20);
        panel1.add(batteryLabel);

        batteryBar.setBounds(90, 430, 200, 20);
        batteryBar.setStringPainted(true);
        panel1.add(batteryBar);

        JLabel flagsLabel = new JLabel("Flags: ");
        flagsLabel.setBounds(10, 460, 70, 20);
        panel1.add(flagsLabel);

        flagsLabelValues[1].setBounds(90, 460, 100, 20);
        panel1.add(flagsLabelValues[1]);
        onOffController = new JCheckBox("Speed controller");
        // Checkbox changes go to itemStateChanged, which sets or clears one flag bit per box.
        onOffController.addItemListener(this);
        onOffController.setBounds(10, 490, 170, 20);
        panel1.add(onOffController);
        onOffController.addKeyListener(this);
        onOffMicroAcc = new JCheckBox("Soft acceleration");
        onOffMicroAcc.addItemListener(this);
        onOffMicroAcc.setBounds(190, 490, 170, 20);
        panel1.add(onOffMicroAcc);
        onOffMicroAcc.addKeyListener(this);
        onOffObstacleAvoidance = new JCheckBox("Obstacle avoidance");
        onOffObstacleAvoidance.addItemListener(this);
        onOffObstacleAvoidance.setBounds(10, 520, 170, 20);
        panel1.add(onOffObstacleAvoidance);
        onOffObstacleAvoidance.addKeyListener(this);

        onOffCliffAvoidance = new JCheckBox("Cliff avoidance");
        onOffCliffAvoidance.addItemListener(this);
        onOffCliffAvoidance.setBounds(190, 520, 170, 20);
        panel1.add(onOffCliffAvoidance);
        onOffCliffAvoidance.addKeyListener(this);

        JLabel leftMotorsLabel = new JLabel("Left: ");
        leftMotorsLabel.setBounds(130, 550, 50, 20);
        panel1.add(leftMotorsLabel);
        motorsLabelValues[LEFT].setBounds(180, 550, 100, 20);
        panel1.add(motorsLabelValues[LEFT]);

        JLabel rightMotorsLabel = new JLabel("Right: ");
        rightMotorsLabel.setBounds(250, 550, 50, 20);
        panel1.add(rightMotorsLabel);
        motorsLabelValues[RIGHT].setBounds(300, 550, 50, 20);
        panel1.add(motorsLabelValues[RIGHT]);

        // Arrow buttons form a cross around the stop button at (70, 640), 60 px apart; all go
        // through actionPerformed.
        moveFw = new JButton();
        moveFw.setIcon(new ImageIcon("up-arrow.png"));
        moveFw.setBounds(70, 580, 50, 50);
        moveFw.addKeyListener(this);
        moveFw.addActionListener(this);

        moveBw = new JButton();
        moveBw.setIcon(new ImageIcon("down-arrow.png"));
        moveBw.setBounds(70, 700, 50, 50);
        moveBw.addKeyListener(this);
        moveBw.addActionListener(this);

        moveRight = new JButton();
        moveRight.setIcon(new ImageIcon("right-arrow.png"));
        moveRight.setBounds(130, 640, 50, 50);
        moveRight.addKeyListener(this);
        moveRight.addActionListener(this);

        moveLeft = new JButton();
        moveLeft.setIcon(new ImageIcon("left-arrow.png"));
        moveLeft.setBounds(10, 640, 50, 50);
        moveLeft.addKeyListener(this);
        moveLeft.addActionListener(this);

        moveStop = new JButton();
        moveStop.setIcon(new ImageIcon("stop.png"));
        moveStop.setBounds(70, 640, 50, 50);
        moveStop.addKeyListener(this);
        moveStop.addActionListener(this);

        panel1.add(moveFw);
        panel1.add(moveLeft);
        panel1.add(moveStop);
        panel1.add(moveRight);
        panel1.add(moveBw);

        JLabel wheelPhoneLogo = new JLabel();
        wheelPhoneLogo.setIcon(new ImageIcon("WheelphoneLogo.png"));
        wheelPhoneLogo.setBounds(200, 580, 150, 150);
        panel1.add(wheelPhoneLogo);

        frame1.getContentPane().add(panel1);

        frame1.setVisible(true);

        // Added after the frame is shown; it only receives keys when the frame itself, not a child
        // control, has focus.
        frame1.addKeyListener(this);

        JFrame frame2 = new JFrame("Image");
        // Also does nothing on close, and has no window listener, so closing the image window has
        // no effect.
        frame2.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame2.setSize(480, 800);

        panel2 = new JPanel();
        // A 1 x 1 grid stretches the image label over the whole panel.
        GridLayout grid = new GridLayout(1, 1);
        panel2.setLayout(grid);
        panel2.add(imageLabel);
        frame2.getContentPane().add(panel2);
        frame2.setVisible(true);

        // Puts the image window flush to the right of the sensor window, e.g. at x = 0 + 380 when
        // the sensor window sits at x = 0.
        frame2.setLocation(frame1.getX() + frame1.getWidth(), frame1.getY());

        // Motor messages carry two int16 values, left then right.
        motorsPub = connectedNode.newPublisher("motorSpeed", std_msgs.Int16MultiArray._TYPE);
        // This CancellableLoop will be canceled automatically when the node shuts
        // down.
        connectedNode.executeCancellableLoop(new CancellableLoop() {
            // setup runs once before the first pass; loop then repeats until the node shuts down.
            @Override
            protected void setup() {
                desiredVel[0] = (short) lSpeed;
                desiredVel[1] = (short) rSpeed;
            }

            @Override
            protected void loop() throws InterruptedException {
                // Speeds are reread on every pass, so a change from the handlers or the pivot
                // timer reaches the topic within about 200 ms.
                desiredVel[0] = (short) lSpeed;
                desiredVel[1] = (short) rSpeed;
                Int16MultiArray motors = motorsPub.newMessage();
                motors.setData(desiredVel);
                motorsPub.publish(motors);
                // Sets the publishing rate at roughly 5 Hz.
                Thread.sleep(200);
            }
        });

        // Flags are sent on every pass, not only on change, so a receiver always gets the current
        // bit field.
        flagsPub = connectedNode.newPublisher("flagStatus", std_msgs.Int8._TYPE);
        // This CancellableLoop will be canceled automatically when the node shuts
        // down.
        connectedNode.executeCancellableLoop(new CancellableLoop() {
            @Override
            protected void setup() {
            }

            @Override
            protected void loop() throws InterruptedException {
                Int8 flgs = flagsPub.newMessage();
                flgs.setData(flagStatus);
                flagsPub.publish(flgs);
                Thread.sleep(200);
            }
        });


        // Created but not started; the pivot branches of the handlers start it on demand.
        timer = new Timer(50, pivotingTask);


    }

    /**
     * Runs on the Swing thread every 50 ms. Each tick moves pivotCounter one unit toward zero and
     * spins the wheels ±15 in that direction; the tick that finds it at zero stops the wheels and
     * the timer. A left press at rest, counter 20, gives 20 spinning ticks, about one second, then
     * the stopping tick.
     */
    ActionListener pivotingTask = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Once another handler clears pivotType, the timer keeps ticking but changes nothing.
            if (pivotType != NO_ROTATION) {
                if (pivotCounter == 0) {
                    lSpeed = 0;
                    rSpeed = 0;
                    pivotType = NO_ROTATION;
                    timer.stop();
                } else if (pivotCounter > 0) {
                    pivotCounter--;
                    lSpeed = -15;
                    rSpeed = 15;
                } else {
                    pivotCounter++;
                    lSpeed = 15;
                    rSpeed = -15;
                }

            }
        }
    };

    /**
     * Arrow keys edit the speed and rotation indices and Enter zeroes them; every key, even an
     * unhandled one, then recomputes and clamps both wheel speeds and updates their labels.
     */
    @Override
    public void keyPressed(KeyEvent e) {

        if (e.getKeyCode() == KeyEvent.VK_LEFT) { // Left rotation
            // At rest a left press queues 20 more pivot ticks instead of touching the rotation
            // index; two quick presses give 40 ticks, about two seconds. A right press during a
            // left pivot subtracts 20, so 15 ticks left becomes -5 and the turn reverses for five
            // ticks.
            if (currentSpeedIndex == 0) { // pure rotation
                pivotType = ROTATE_LEFT;
                pivotCounter += 20;
                if (!timer.isRunning()) {
                    timer.start();
                }
            } else if (Math.abs(currentSpeedIndex) < 3) {
                if (currentRotationIndex < 13) {
                    currentRotationIndex++;
                } else {
                    currentRotationIndex = 13;
                }
            } else if (currentSpeedIndex >= 0) {
                if (currentRotationIndex < (13 - (currentSpeedIndex / 3))) {
                    currentRotationIndex += currentSpeedIndex / 3;
                } else {
                    currentRotationIndex = 13;
                }
            } else { // negative speed !!!
                if (currentRotationIndex < (13 + (currentSpeedIndex / 3))) {
                    currentRotationIndex -= currentSpeedIndex / 3;
                } else {
                    currentRotationIndex = 13;
                }
            }
        } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
            // Mirror of the left case with signs flipped; the counter goes negative for a right
            // pivot.
            if (currentSpeedIndex == 0) { // pure rotation
                pivotType = ROTATE_RIGHT;
                pivotCounter -= 20;
                if (!timer.isRunning()) {
                    timer.start();
                }
            } else if (Math.abs(currentSpeedIndex) < 3) { // low speed - constant rotation speed
                if (currentRotationIndex > -13) {
                    currentRotationIndex--;
                } else {
                    currentRotationIndex = -13;
                }
            } else if (currentSpeedIndex >= 0) { // forward
                if (currentRotationIndex > (-13 + (currentSpeedIndex / 3))) {
                    currentRotationIndex -= currentSpeedIndex / 3;
                } else {
                    currentRotationIndex = -13;
                }
            } else { // negative speed
                if (currentRotationIndex > (-13 - (currentSpeedIndex / 3))) {
                    currentRotationIndex += (currentSpeedIndex / 3);
                } else {
                    currentRotationIndex = -13;
                }
            }
        } else if (e.getKeyCode() == KeyEvent.VK_UP) {
            // Up only gains speed when rotation is already zero; otherwise the first press
            // straightens the path and a second press is needed to speed up.
            if (currentRotationIndex == 0) { // continue forward
                if (currentSpeedIndex < 13) {
                    currentSpeedIndex++;
                } else {
                    currentSpeedIndex = 13; // max forward speed
                }
            } else { // forward and rotation -- let's reset rotation speed when fw speed is pressed
                currentRotationIndex = 0;
            }
            // Any up or down press cancels a pivot in progress.
            pivotCounter = 0;
            pivotType = NO_ROTATION;
        } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
            if (currentRotationIndex == 0) { // continue backward
                if (currentSpeedIndex > -13) {
                    currentSpeedIndex--;
                } else {
                    currentSpeedIndex = -13;
                }
            } else { // rotation... let's reset it
                currentRotationIndex = 0;
            }
            pivotCounter = 0;
            pivotType = NO_ROTATION;
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER) { // enter button
            currentSpeedIndex = 0;
            currentRotationIndex = 0;
            pivotCounter = 0;
            pivotType = NO_ROTATION;
        }

        // Example: speed 4, rotation 1 gives right 5 * 26 = 130 and left 3 * 26 = 78. Reversing,
        // speed -4 with rotation 1 gives right -5 * 26 = -130 and left -3 * 26 = -78, so positive
        // rotation still makes the right wheel the faster one in magnitude.
        if (currentSpeedIndex >= 0) { // forward motion - rotation values correct)
            rSpeed = (currentSpeedIndex + currentRotationIndex);
            lSpeed = (currentSpeedIndex - currentRotationIndex);
        } else { // backward motion - rotation values reversed
            rSpeed = (currentSpeedIndex - currentRotationIndex);
            lSpeed = (currentSpeedIndex + currentRotationIndex);
        }

        rSpeed *= SPEED_STEP;
        lSpeed *= SPEED_STEP;

        // Clamping to ±350 happens after scaling, on each wheel separately.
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
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Shares the instance lock with actionPerformed and the proximity listener's calibration
     * block, since all three rewrite flagStatus.
     */
    @Override
    public synchronized void itemStateChanged(ItemEvent e) {
        ItemSelectable source = e.getItemSelectable();

        if (source == onOffController) {
            // Each box owns one bit; clearing uses the complement mask, e.g. flags 0b1011 with the
            // speed controller box unticked becomes 0b1010.
            if (e.getStateChange() == ItemEvent.DESELECTED)
                flagStatus = (byte) (flagStatus & (~1));
            else
                flagStatus = (byte) (flagStatus | 1);
        } else if (source == onOffMicroAcc) {
            if (e.getStateChange() == ItemEvent.DESELECTED)
                flagStatus = (byte) (flagStatus & (~2));
            else
                flagStatus = (byte) (flagStatus | 2);
        } else if (source == onOffObstacleAvoidance) {
            if (e.getStateChange() == ItemEvent.DESELECTED)
                flagStatus = (byte) (flagStatus & (~4));
            else
                flagStatus = (byte) (flagStatus | 4);
        } else if (source == onOffCliffAvoidance) {
            if (e.getStateChange() == ItemEvent.DESELECTED)
                flagStatus = (byte) (flagStatus & (~8));
            else
                flagStatus = (byte) (flagStatus | 8);
        }

        // Refreshed on every event, including one from an unmatched source.
        flagsLabelValues[1].setText(String.valueOf(flagStatus));

    }

    /**
     * Button counterpart of keyPressed: the arrow buttons run the same index updates as the arrow
     * keys, stop behaves like Enter, and calibrate requests a sensor calibration; the shared tail
     * then rebuilds and clamps both wheel speeds.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        if (e.getSource() == moveFw) { // continue forward
            if (currentRotationIndex == 0) { // continue
                if (currentSpeedIndex < 13) {
                    currentSpeedIndex++;
                } else {
                    currentSpeedIndex = 13;
                }
            } else {
                currentRotationIndex = 0;
            }
            pivotCounter = 0;
            pivotType = NO_ROTATION;
        } else if (e.getSource() == moveBw) { // continue backward
            if (currentRotationIndex == 0) { // continue
                if (currentSpeedIndex > -13) {
                    currentSpeedIndex--;
                } else {
                    currentSpeedIndex = -13;
                }
            } else {
                currentRotationIndex = 0;
            }
            pivotCounter = 0;
            pivotType = NO_ROTATION;
        } else if (e.getSource() == moveRight) {
            if (currentSpeedIndex == 0) { // pure rotation
                pivotType = ROTATE_RIGHT;
                pivotCounter -= 20;
                if (!timer.isRunning()) {
                    timer.start();
                }
            } else if (Math.abs(currentSpeedIndex) < 3) { // low speed - constant rotation speed
                if (currentRotationIndex > -13) {
                    currentRotationIndex--;
                } else {
                    currentRotationIndex = -13;
                }
            } else if (currentSpeedIndex >= 0) { // forward
                if (currentRotationIndex > (-13 + (currentSpeedIndex / 3))) {
                    currentRotationIndex -= currentSpeedIndex / 3;
                } else {
                    currentRotationIndex = -13;
                }
            } else { // negative speed
                if (currentRotationIndex > (-13 - (currentSpeedIndex / 3))) {
                    currentRotationIndex += (currentSpeedIndex / 3);
                } else {
                    currentRotationIndex = -13;
                }
            }
        } else if (e.getSource() == moveLeft) {
            if (currentSpeedIndex == 0) { // pure rotation
                pivotType = ROTATE_LEFT;
                pivotCounter += 20;
                if (!timer.isRunning()) {
                    timer.start();
                }
            } else if (Math.abs(currentSpeedIndex) < 3) {
                if (currentRotationIndex < 13) {
                    currentRotationIndex++;
                } else {
                    currentRotationIndex = 13;
                }
            } else if (currentSpeedIndex >= 0) {
                if (currentRotationIndex < (13 - (currentSpeedIndex / 3))) {
                    currentRotationIndex += currentSpeedIndex / 3;
                } else {
                    currentRotationIndex = 13;
                }
            } else { // negative speed !!!
                if (currentRotationIndex < (13 + (currentSpeedIndex / 3))) {
                    currentRotationIndex -= currentSpeedIndex / 3;
                } else {
                    currentRotationIndex = 13;
                }
            }
        } else if (e.getSource() == moveStop) {
            // Stop zeroes the indices and ends any pivot; the tail below then sets both wheels to
            // 0.
            currentSpeedIndex = 0;
            currentRotationIndex = 0;
            pivotCounter = 0;
            pivotType = NO_ROTATION;
        } else if (e.getSource() == calibrateSensor) {
            // Resetting the count means a click while a calibration is pending pushes the clearing
            // back by another three proximity messages.
            calibrationCounter = 0;
            // 1 << 4 is the same 0x10 bit the proximity listener clears.
            flagStatus = (byte) (flagStatus | (1 << 4));
            flagsLabelValues[1].setText(String.valueOf(flagStatus));
        }


        // Runs after every button, so a calibrate click also rewrites the wheel speeds from the
        // unchanged indices.
        if (currentSpeedIndex >= 0) { // forward motion - rotation values correct)
            rSpeed = (currentSpeedIndex + currentRotationIndex);
            lSpeed = (currentSpeedIndex - currentRotationIndex);
        } else { // backward motion - rotation values reversed
            rSpeed = (currentSpeedIndex - currentRotationIndex);
            lSpeed = (currentSpeedIndex + currentRotationIndex);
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
    }

    /**
     * Called from the sensor window's close handler; shuts down all four subscribers and both
     * publishers, then ends the JVM, which also stops the cancellable loops and the timer thread.
     */
    public void onExit() {
        subscribProximity.shutdown();
        subscribGround.shutdown();
        subscribBattery.shutdown();
        subscribImage.shutdown();
        motorsPub.shutdown();
        flagsPub.shutdown();

        System.exit(0);
    }
}
