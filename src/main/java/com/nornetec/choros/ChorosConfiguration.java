/*
 * Spring configuration for the application context that main creates. The component scan covers
 * com.nornetec.choros but excludes every SystemInfoService type. That leaves the bean built here,
 * using the systemInfoDisabled flag that main sets beforehand, as the only SystemInfoService. The
 * other beans supply export, result-package opening, the device list, and StdInOutProcessHandler
 * as the WorkloadRunner. @EnableAsync turns on Spring's handling of @Async methods.
 */
package com.nornetec.choros;

import com.nornetec.arielle.benchmarkresult.ExportService;
import com.nornetec.arielle.benchmarkresult.impl.ExportServiceImpl;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;
import com.nornetec.choros.runner.StdInOutProcessHandler;
import com.nornetec.choros.runner.WorkloadRunner;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.service.SystemInfoServiceImpl;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.sereia.model.Dimension;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;
import com.nornetec.sereia.service.impl.DeviceListServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@ComponentScan(value = "com.nornetec.choros",
    excludeFilters = {
        @ComponentScan.Filter(
            type = FilterType.ASSIGNABLE_TYPE,
            value = {SystemInfoService.class})
})
@EnableAsync
public class ChorosConfiguration {

  // Read only when the SystemInfoService bean is created, so changing it afterwards does not
  // affect that bean.
  public static boolean systemInfoDisabled = false;


  @Bean
  public ExportService getExportService() {
    return new ExportServiceImpl();
  }


  @Bean
  public WorkloadRunner getWorkloadRunner() {
    return new StdInOutProcessHandler();
  }

  // Caches the device list service, so repeated calls to getDeviceListService return the same
  // instance.
  private DeviceListServiceImpl deviceListService;

  @Bean
  public DeviceListService getDeviceListService() {
    if (deviceListService != null) {
      return deviceListService;
    }
    // This provider returns an empty byte array and no image path. Together with empty device
    // strings and a 0x0 dimension, the device list service is built with no device data.
    DataProvider dataProvider = new DataProvider() {

      @Override
      public byte[] getData() {
        return new byte[0];
      }

      @Override
      public String getImagePath() {
        return null;
      }


    };
    deviceListService = new DeviceListServiceImpl(ApplicationData.getProduct(), new MyDeviceInfo("",
        "", "", "", "", new Dimension(0, 0)), dataProvider);
    return deviceListService;
  }

  @Bean
  public ResultPackageOpenService getResultPackageOpenService() {
    return new ResultPackageOpenServiceImpl();
  }


  @Bean
  public SystemInfoService getSystemInfoService() {
    return new SystemInfoServiceImpl(systemInfoDisabled);
  }

}
