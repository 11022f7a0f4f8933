/*
 * Spring configuration that turns on `@Async` processing, scans the runner package, and supplies
 * the benchmark runner, monitoring and system-info beans. Async work runs on one daemon thread,
 * and uncaught exceptions from that work are logged instead of being dropped.
 */
package com.nornetec.choros.runner;

import com.nornetec.choros.monitoring.MonitoringService;
import com.nornetec.choros.monitoring.MonitoringServiceImpl;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.service.SystemInfoServiceImpl;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@ComponentScan("com.nornetec.choros.runner")
public class BenchmarkRunConfiguration implements AsyncConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(BenchmarkRunConfiguration.class);

  @Bean
  public BenchmarkRunner getBenchmarkRunner() {
    return new BaseBenchmarkRunner();
  }

  @Bean
  public MonitoringService getMonitoringService() {
    return new MonitoringServiceImpl();
  }

  @Bean
  public SystemInfoService getSystemInfoService() {
    return new SystemInfoServiceImpl();
  }

  @Override
  public Executor getAsyncExecutor() {
    // The single-thread executor runs async tasks one at a time in the order they were submitted.
    // The thread is a daemon, so a task that is still running does not keep the JVM alive at
    // shutdown.
    return Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "benchmark-run-executor");
      t.setDaemon(true);
      return t;
    });
  }

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    // Spring sends only exceptions from `void`-returning `@Async` methods here, and they are
    // logged with the method and its arguments.
    return (throwable, method, params) -> logger
        .error("uncaught exception on benchmark run executor on method {} ({})", method, params, throwable);
  }
}
