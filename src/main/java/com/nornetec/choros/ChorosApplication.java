/*
 * Starts the application. While startup runs, a spinner is drawn on the JVM splash image. main
 * reads command-line flags into ApplicationData and sets up logback, with a rolling file in hosted
 * mode and the console otherwise. It then builds the Spring context from ChorosConfiguration,
 * opens a result file named on the command line if there is one, and starts ChorosServer. main
 * then blocks until the server stops, while a daemon thread ends the process once standard input
 * closes or a 'q' arrives.
 */
package com.nornetec.choros;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.choros.apis.ResultStorageApi;
import com.nornetec.choros.server.ChorosServer;
import com.nornetec.choros.service.SystemInfoServiceImpl;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.ArgumentUtil;
import com.google.common.collect.ImmutableList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ChorosApplication {

  /**
   * Set by initLogger near the start of main; parseArgumentValue, logHeader and waitForDeath all
   * log through it, so they must only run after that.
   */
  private static Logger logger;


  // init splash
  static {
    // Runs when the class loads, before main reads any argument, so the spinner shows for the
    // whole startup. getSplashScreen returns null when the JVM was started without a splash image.
    // It throws on a headless machine, so there is no splash there.
    final SplashScreen splash = GraphicsEnvironment.isHeadless() ? null : SplashScreen.getSplashScreen();
    if (splash != null) {  // if there is a splash image and one was configured to appear
      // Repaints until the splash closes. A frame that throws is printed and the loop goes on to
      // the next frame.
      Thread t = new Thread(
          () -> {
            // Animation Loop
            int i = 0;
            while (splash.isVisible()) {
              Graphics2D g = splash.createGraphics();
              try {
                renderSplash(g, splash.getBounds(), i++);
                splash.update();
                g.dispose();
                // Integer division gives 33 ms per frame, about 30 frames per second.
                Thread.sleep(1000 / 30);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
      t.start();
    }
  }


  /**
   * Clears the whole splash overlay to transparent, then draws a light ring with a dark 75-degree
   * arc near the bottom-right corner. Arc2D angles grow counter-clockwise, so the negative start
   * angle turns the arc clockwise by 10 degrees each frame. At 33 ms per frame that is a full turn
   * every 36 frames, about 1.2 s.
   */
  private static void renderSplash(Graphics2D g, Rectangle bounds, int renderFrame) {
    int w = 30;
    int h = 30;
    float fade = 0.95f;
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, bounds.width, bounds.height);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
    // For a 400x300 splash the origin moves to (342, 256): 400-30-28 and 300-30-14.
    g.translate(bounds.width - w - 28, bounds.height - h - 14); //offset from bottom right corner
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    double angle = -renderFrame * 10;
    // background circle
    w = w - 4;
    h = h - 4;
    g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.setPaint(Color.lightGray);
    g.draw(new Ellipse2D.Double(0, 0, w, h));
    // spinner slice
    g.setPaint(Color.darkGray);
    g.draw(new Arc2D.Double(0, 0, w, h, angle, 75.0, Arc2D.OPEN));
  }


  public static void main(String[] args) throws IOException, InterruptedException {
    ImmutableList<String> argumentList = ImmutableList.copyOf(args);

    // Plain flags must match a whole argument exactly. Value flags are looked up by prefix, with
    // defaults of 1000 for the pre-workload delay and 1 GPU.
    boolean inHostedMode = argumentList.contains("--hosted");
    boolean steamInstallation = argumentList.contains("--steam");
    boolean arch64 = argumentList.contains("--64bit");
    long preWorkloadDelay = ArgumentUtil.getLongValue("--preWorkloadDelay=", argumentList, 1000L);
    int gpuCount = ArgumentUtil.getIntValue("--gpuCount=", argumentList, 1);
    boolean systemInfoOff = argumentList.contains("--systeminfo=off");
    boolean testRun = argumentList.contains("--testrun=on");
    String steamDlcDir = null;
    String steamUserDir = null;

    Level loglevel = argumentList.contains("--trace") ? Level.TRACE : Level.INFO;

    // Logging is configured before any other step can log.
    logger = initLogger(inHostedMode, loglevel);

    boolean archArm = false;
    SystemInfoServiceImpl systemInfoService = new SystemInfoServiceImpl();
    
    //Initialize Arm verification
    try {
    	archArm = systemInfoService.isArmArchitecture();
    	if (archArm) {
    		arch64 = false;  // no need to handle this parameter on armtest 
    	}
    }
    catch(Exception e) {
    	logger.info("Arm verification: {}", e);
    }
    
    boolean dxrCompatible = systemInfoService.isDxrCompatible();
    ApplicationData.setUseDevChops(argumentList.contains("--dev-chops"));
    ApplicationData.setUseDevPromoMsgs(argumentList.contains("--dev-promo"));

    if (steamInstallation) {
      // Steam install command line format: [path_to_chops.jar] [--steam_dlc_dir="dlc_path_name.exe"] [--steam_data_dir="data_path_name.exe"]
      try {
    	  // With --steam_dlc_dir="a b.exe" the quotes are stripped and the parts returned by
    	  // getCommandLineStringPair are joined with single spaces. If the argument is absent,
    	  // parseArgumentValue returns null and replaceAll throws NullPointerException. That
    	  // exception is caught here and leaves the directory null.
    	  String parts[] = ArgumentUtil.getCommandLineStringPair(parseArgumentValue(argumentList, "--steam_dlc_dir").replaceAll("\"", ""));        
          steamDlcDir = String.join(" ", parts);
          
      } catch (ParseException | NullPointerException e) {
        logger.error("getCommandLineStringPair(.. , steam_dlc_dir,  Exception=" + e.toString());
        steamDlcDir = null;
      }

      try {
    	  String parts[] = ArgumentUtil.getCommandLineStringPair(parseArgumentValue(argumentList, "--steam_data_dir").replaceAll("\"", "") );
          steamUserDir = String.join(" ", parts);
      } catch (ParseException | NullPointerException e) {
        logger.error("getCommandLineStringPair(.., steam_data_dir,  Exception=" + e.toString());
        steamUserDir = null;
      }
    }
    
    ApplicationData.setPreWorkloadDelay(preWorkloadDelay);
    ApplicationData.setTrace(loglevel == Level.TRACE);
    ApplicationData.setRunning64Bit(arch64);
    ApplicationData.setRunningArm(archArm);
    ApplicationData.setTestRun(testRun);
    ApplicationData.setDxrCompatible(dxrCompatible);


    // Takes the first argument that does not start with "--" and names a path that exists. Paths
    // that do not exist are skipped without any message.
    File fileToOpen = null;
    for (String argument : argumentList) {
      if (argument.startsWith("--")) {
        continue;
      }
      File file = new File(argument);
      if (file.exists()) {
        fileToOpen = file;
        break;
      }
    }

    if (steamInstallation) {
      ApplicationData.setSteamSettings(steamDlcDir, steamUserDir);
    }

    ApplicationData.setGpuCount(gpuCount);
    
    TestDb.loadAllBenchmarkTests();

    logHeader(ApplicationData.getLogLogo());
    logger.info("Starting {} v{}", ApplicationData.getProduct().getName(), ApplicationData.getVersion()
        .getVersionString(3));
    logger.trace("launched with parameters {}", argumentList);
    logger.trace("using gpu count {}", gpuCount);

    if (steamInstallation) {
      ApplicationData.setSteamSettings(steamDlcDir, steamUserDir);
    }

    // This must be set before the context is built, because getSystemInfoService reads it when
    // Spring creates that bean.
    ChorosConfiguration.systemInfoDisabled = systemInfoOff;

    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
        ChorosConfiguration.class);

    // The file is loaded before the server starts.
    if (fileToOpen != null) {
      ResultStorageApi resultStorageApi = context.getBean(ResultStorageApi.class);
      resultStorageApi.loadWithBroadcast(fileToOpen);
    }

    ChorosServer chorosServer = context.getBean(ChorosServer.class);
    chorosServer.startServer(inHostedMode);
    // Blocks until the server stops, so the context is closed only after that.
    waitForDeath(chorosServer);
    context.close();
  }


  /**
   * In hosted mode, events go to "<product>.log" in the default result save path. Once the file
   * passes 1MB it is rolled into the Logs folder under the temp dir as <product>.1.log.zip up to
   * .3.log.zip. Otherwise events go to the console with the thread name. In both cases the
   * ThresholdFilter on the appender drops events below the chosen level. On the console path this
   * filter does all the cutting, because the root logger is left at TRACE.
   */
  private static Logger initLogger(boolean inHostedMode, Level level) {
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory
        .getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
    PatternLayoutEncoder ple = new PatternLayoutEncoder();
    ple.setContext(lc);
    ThresholdFilter filter = new ThresholdFilter();
    filter.setLevel(level.levelStr);
    filter.start();


    if (inHostedMode) {
      ple.setPattern("%d{HH:mm:ss.SSS} %5level %msg%n");
      ple.start();

      File logFile = new File(ApplicationData.getDefaultResultSavePath(), String.format("%s.log", ApplicationData.getProduct().getName()));
      RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
      FixedWindowRollingPolicy policy = new FixedWindowRollingPolicy();
      policy.setContext(lc);
      policy.setParent(fileAppender);
      Path logs = Paths.get(ApplicationData.getTempDirPath(), "Logs");
      if (!Files.exists(logs)) {
        try {
          Files.createDirectories(logs);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      policy.setFileNamePattern(Paths.get(logs.toString(),
          ApplicationData.getProduct().getName() + ".%i.log.zip").toString());
      policy.setMaxIndex(3);
      policy.setMinIndex(1);
      SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy<>("1MB");


      fileAppender.setFile(logFile.getAbsolutePath());
      fileAppender.setRollingPolicy(policy);
      fileAppender.setTriggeringPolicy(triggeringPolicy);
      fileAppender.addFilter(filter);
      fileAppender.setEncoder(ple);
      fileAppender.setContext(lc);

      // Removes any appenders set up before this point so that events are not written twice.
      rootLogger.detachAndStopAllAppenders();
      rootLogger.addAppender(fileAppender);
      rootLogger.setLevel(level);
      rootLogger.setAdditive(false);

      // The appender is started last, after the rolling and triggering policies it uses.
      policy.start();
      triggeringPolicy.start();
      fileAppender.start();
    }
    else {
      ple.setPattern("%-55(%d{HH:mm:ss.SSS} %-5level [%thread]) %msg%n");
      ple.start();
      ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
      consoleAppender.setEncoder(ple);
      consoleAppender.setContext(lc);
      consoleAppender.addFilter(filter);

      rootLogger.detachAndStopAllAppenders();
      rootLogger.addAppender(consoleAppender);
      rootLogger.setLevel(Level.TRACE);

      consoleAppender.start();
    }


    // These logger levels override the root level for their packages. Events from choros and chops
    // at TRACE still pass the appender's threshold filter, so without --trace they are dropped.
    setLogLevel("org.springframework", Level.WARN);
    setLogLevel("com.github.oxo42", Level.WARN);
    setLogLevel("com.nornetec.choros", Level.TRACE);
    setLogLevel("com.nornetec.chops", Level.TRACE);
    setLogLevel("com.nornetec.choroscli", Level.ERROR);


    ple.setContext(lc);
    ple.start();


    return rootLogger;
  }
  
  /**
   * Scans every argument, so when several match the last one wins. Matching is by prefix, and the
   * value is kept only when splitting on "=" gives exactly two pieces. A value that itself
   * contains "=" is therefore dropped, and null is returned.
   */
  private static String parseArgumentValue (ImmutableList<String> arguments, String argumentName) throws ParseException {
	  String value = null;

	  try {
		  for(String argument : arguments) {
			  
			  if(argument.startsWith(argumentName)) {

				  String vals[] = argument.split("=");
				  if (vals.length == 2) {
					  value = vals[1];
				  }
			  }
		  }
		  
		  if (value == null) {
			  logger.info("Could not parse value for argument {}", argumentName);
		  }
		  
	  }
	  catch (Exception e) {
		  return null;
	  }

	  return value;
  }  
    

  private static void setLogLevel(String logName, Level level) {
    ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory
        .getLogger(logName);
    logger.setLevel(level);

  }


  /**
   * Logs the multi-line logo one line at a time, so each line gets its own log prefix.
   */
  private static void logHeader(String message) {
    BufferedReader reader = new BufferedReader(new StringReader(message));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        logger.info(line);
      }
    } catch (IOException e) {
      // Never happens, no need to react
    }

  }


  /**
   * The watcher thread reads standard input one byte at a time and waits 1 s after each byte it
   * ignores. End of stream or 'q' logs a warning and exits with code 1. The thread is a daemon, so
   * it does not keep the JVM alive. The main thread checks isAlive every 5 s and returns once the
   * server has stopped.
   */
  private static void waitForDeath(ChorosServer chorosServer) throws InterruptedException {
    Thread t = new Thread(() -> {
      try {
        logger.trace("waiting for parent death");
        while (true) {
          int b = System.in.read();
          if (b == -1) {
            break;
          }
          if (b == 'q') {
            break;
          }
          Thread.sleep(1000);
        }
      } catch (IOException | InterruptedException e) {
        e.printStackTrace();
      }

      logger.warn("Parent process died, giving up");
      System.exit(1);
    });

    t.setDaemon(true);
    t.start();

    logger.trace("waiting server death");
    while (chorosServer.isAlive()) {
      Thread.sleep(5000);
    }
    logger.trace("Choros server has closed");
  }

}
