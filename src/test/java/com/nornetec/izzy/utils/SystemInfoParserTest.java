/*
 * Tests SystemInfoParser by turning XML strings into a DOM with XmlUtil and checking the
 * SystemInfo it builds. Most cases share the full-scan sample PC, whose TIME marker each test
 * swaps for a Time element or for nothing, so one sample covers both the plain scan and every HPET
 * case. A separate, hand-built Mini_System_Info document covers the reduced description that marks
 * a system as ARM.
 */
package com.nornetec.izzy.utils;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.izzy.results.systeminfo.CentralProcessingUnit;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayDevice;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.nornetec.izzy.results.systeminfo.GraphicsProcessingUnit;
import com.nornetec.izzy.results.systeminfo.InstructionSet;
import com.nornetec.izzy.results.systeminfo.OperatingSystem;
import com.nornetec.izzy.results.systeminfo.SystemInfo;

import org.junit.Test;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SystemInfoParserTest {

    /**
     * The sample has deliberate quirks that the assertions depend on: a trailing space in "Card A
     * ", a repeated 1920,1080 mode, a memory module of size 0, and core clocks above the stock
     * clock.
     */
    private static final String PC = """
            <System_Info><Version>1.2.3</Version><Guid>g-1</Guid><Computer_Name>pc</Computer_Name>
             <Operating_System_Info><Name>Windows 10 Pro</Name><Version>10.0.19045</Version>
              <Windows_Environment>64-bit</Windows_Environment></Operating_System_Info>
             <GPUZ_Info><GPUs><GPU><DEVICE_ID>1B80</DEVICE_ID><VENDOR_ID>10DE</VENDOR_ID><CARD_NAME>Card A </CARD_NAME>
              <MEM_SIZE>8192</MEM_SIZE><MEM_TYPE>GDDR5X</MEM_TYPE><CLOCK_GPU>1600</CLOCK_GPU>
              <DRIVER_DATE>2019-10-18</DRIVER_DATE></GPU></GPUs></GPUZ_Info>
             <DirectX_Info><DXGI><Adapter><Description>Card A </Description><Feature_Level>49152</Feature_Level>
              <Output><DesktopCoordinates>0,0,2560,1440</DesktopCoordinates><AttachedToDesktop>1</AttachedToDesktop>
               <Mode>1920,1080</Mode><Mode>2560,1440</Mode><Mode>1920,1080</Mode></Output></Adapter></DXGI></DirectX_Info>
             <CPUID_Info>
              <Processors><Processor><Processor_Specification>Foo(R) Bar(TM) 123 CPU @ 3.00GHz</Processor_Specification>
               <Stock_Clock_Frequency>3000</Stock_Clock_Frequency><Core_Count>2</Core_Count><Thread_Count>4</Thread_Count>
               <Processor_Instruction_Sets><SSSE3>1</SSSE3><SSE41>0</SSE41><AVX>1</AVX></Processor_Instruction_Sets>
               <Cores><Core><Thread_Count>2</Thread_Count><Core_Clock_Frequency>3492.0</Core_Clock_Frequency></Core>
                <Core><Thread_Count>2</Thread_Count><Core_Clock_Frequency>3100</Core_Clock_Frequency></Core></Cores>
              </Processor></Processors>
              <Motherboard><Mainboard_Vendor>V</Mainboard_Vendor><Mainboard_Model>M</Mainboard_Model><Memory_Devices>
               <Memory_Device><Index>0</Index><Size>8192</Size></Memory_Device>
               <Memory_Device><Index>1</Index><Size>0</Size></Memory_Device>
               <Memory_Device><Index>2</Index><Size>4096</Size></Memory_Device></Memory_Devices></Motherboard>
              TIME
             </CPUID_Info></System_Info>""";

    /**
     * Every test parses with the second argument of getSystemInfo as null.
     */
    private static SystemInfo parse(String xml) throws Exception {
        Document document = XmlUtil.stringToDocument(xml);
        return new SystemInfoParser().getSystemInfo(document, null);
    }

    @Test
    public void readsOsCpuGpuAndMemoryOfAFullScan() throws Exception {
        // Removing TIME leaves CPUID_Info without a Time element.
        SystemInfo si = parse(PC.replace("TIME", ""));

        OperatingSystem os = si.getOs();
        // The expected specification joins Name and Windows_Environment, then adds Version in
        // parentheses.
        assertEquals("Windows 10 Pro 64-bit (10.0.19045)", os.getSpecification());
        assertEquals(OperatingSystem.OperatingSystemVersion.WINDOWS_10, os.getOsVersion());

        // Core clocks 3492.0 and 3100 give a highest clock of 3492.0, which rounds to the 3500
        // asserted below instead of the stock 3000.
        CentralProcessingUnit cpu = si.getCpu().get(0);
        // The name drops "(R)", "(TM)", the word "CPU" and the "@ 3.00GHz" suffix from
        // Processor_Specification.
        assertEquals("Foo Bar 123", cpu.getName());
        // the highest core clock, rounded to 100 MHz, replaces the stock clock
        assertEquals(3500, cpu.getStockFrequencyMhz());
        assertEquals(2, cpu.getCores().size());
        // An instruction-set flag of 1 (SSSE3) is expected to be present and a flag of 0 (SSE41)
        // absent.
        assertTrue(cpu.getInstructionSets().contains(InstructionSet.SSSE3));
        assertFalse(cpu.getInstructionSets().contains(InstructionSet.SSE41));

        GraphicsProcessingUnit gpu = si.getGpu().get(0);
        // The trailing space of CARD_NAME is expected to be trimmed.
        assertEquals("Card A", gpu.getName());
        // VENDOR_ID "10DE" is expected to be read as hexadecimal.
        assertEquals(0x10DE, gpu.getPciDeviceId().getVendorId());
        assertEquals(8192, gpu.getMemory().getMemoryAmountMb());
        // The test expects Feature_Level 49152 to read as D3D_FEATURE_LEVEL_12_0.
        assertEquals(D3dFeatureLevel.D3D_FEATURE_LEVEL_12_0, gpu.getFeatureLevel().getDxFeatureLevel());
        DisplayDevice display = gpu.getDisplays().get(0);
        // The current resolution comes from DesktopCoordinates 0,0,2560,1440, not from a Mode
        // element.
        assertEquals(new DisplayResolution(2560, 1440), display.getResolution());
        // The three modes collapse to two, because the repeated 1920x1080 is kept once and
        // first-seen order is preserved.
        assertEquals(ImmutableList.of(new DisplayResolution(1920, 1080), new DisplayResolution(2560, 1440)),
                display.getResolutions());

        // modules of size 0 are dropped and left out of the total
        assertEquals(12288, si.getMotherboard().getMemory().getTotalSizeMb());
        // 8192 + 4096 = 12288, and only two of the three Memory_Device entries survive once the
        // 0-sized one is dropped.
        assertEquals(2, si.getMotherboard().getMemory().getMemoryDevices().size());
        // The board name is the vendor and the model joined by a space.
        assertEquals("V M", si.getMotherboard().getName());
        // A full scan without Mini_System_Info is expected not to count as ARM.
        assertFalse(si.isArm());
    }

    @Test
    public void hpetIsOnOnlyAboveTheStandardTimerRate() throws Exception {
        // Only 14318180 gives true, so the cutoff lies above 14300000 and at or below 14318180; a
        // missing Time element gives false, not an error.
        assertTrue(parse(PC.replace("TIME", "<Time><QPF_Frequency>14318180</QPF_Frequency></Time>")).getHpet());
        assertFalse(parse(PC.replace("TIME", "<Time><QPF_Frequency>14300000</QPF_Frequency></Time>")).getHpet());
        assertFalse(parse(PC.replace("TIME", "<Time><QPF_Frequency>10000000</QPF_Frequency></Time>")).getHpet());
        assertFalse(parse(PC.replace("TIME", "")).getHpet());
    }

    @Test
    public void armMiniInfoReplacesTheFullDescription() throws Exception {
        // The document has only Version and Mini_System_Info, so every asserted field must come
        // from the mini section; Memory 16384 becomes the total memory size.
        SystemInfo si = parse("<System_Info><Version>1.0.0</Version><Mini_System_Info>"
                + "<Operating_System>Some OS</Operating_System><CPU_Vendor>Q</CPU_Vendor><CPU_Name>Arm Chip</CPU_Name>"
                + "<GPU_Name>Arm Gpu</GPU_Name><Memory>16384</Memory></Mini_System_Info></System_Info>");

        assertTrue(si.isArm());
        assertEquals("Some OS", si.getOs().getSpecification());
        assertEquals("Arm Chip", si.getCpu().get(0).getName());
        assertEquals("Arm Gpu", si.getGpu().get(0).getName());
        assertEquals(16384, si.getMotherboard().getMemory().getTotalSizeMb());
    }
}
