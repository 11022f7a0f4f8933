/*
 * Checks that a graphics-capabilities XML document, parsed into a DOM and passed to the service's
 * getDxInfo, becomes one GPU per Adapter element, and that DxInfo picks the adapter with the most
 * memory at a required Direct3D feature level. The same DxInfo also gives the primary display and
 * the list of display modes.
 */
package com.nornetec.choros.model.dxinfo;

import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.choros.service.SystemInfoServiceImpl;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DxInfoTest {

    /**
     * The feature level is written both with and without the D3D_FEATURE_LEVEL_ prefix. The first
     * two adapters give DedicatedVideoMemory of 8 GiB and 2 GiB, while the third gives only 16 GiB
     * of DedicatedSystemMemory. Only the second adapter has an Output.
     */
    private static final String ADAPTERS = """
            <GraphicsDeviceCaps>
             <Adapter><DxFeatureLevel>D3D_FEATURE_LEVEL_11_0</DxFeatureLevel><Description>Big 11</Description>
              <VendorId>4318</VendorId><DedicatedVideoMemory>8589934592</DedicatedVideoMemory></Adapter>
             <Adapter><DxFeatureLevel>12_0</DxFeatureLevel><Description>Small 12</Description>
              <DedicatedVideoMemory>2147483648</DedicatedVideoMemory>
              <Output><DesktopCoordinates>0,0,1920,1080</DesktopCoordinates><AttachedToDesktop>1</AttachedToDesktop>
               <Rotation>1</Rotation><Mode>1280,720</Mode><Mode>1920,1080</Mode></Output></Adapter>
             <Adapter><DxFeatureLevel>D3D_FEATURE_LEVEL_12_1</DxFeatureLevel><Description>Microsoft Basic Render Driver</Description>
              <DedicatedSystemMemory>17179869184</DedicatedSystemMemory></Adapter>
            </GraphicsDeviceCaps>""";

    @Test
    public void choosesTheGpuWithMostMemoryAtTheRequiredLevel() throws Exception {
        DxInfo dx = new SystemInfoServiceImpl().getDxInfo(XmlUtil.stringToDocument(ADAPTERS));

        assertEquals(3, dx.getGpus().size());
        // GPUs keep document order, so index 0 is the first Adapter, and its VendorId element
        // becomes the PCI vendor id.
        assertEquals(4318, dx.getGpus().get(0).getPciDeviceId().getVendorId());
        // the basic render driver never counts, however much memory or feature level it has
        assertEquals("Big 11", dx.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_11_0).get().getName());
        // At 12_0, Big 11 is below the required level, so Small 12 wins despite having less
        // memory.
        assertEquals("Small 12", dx.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_12_0).get().getName());
        // No counted adapter reaches 12_2, so the result is an empty Optional rather than an
        // exception.
        assertFalse(dx.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_12_2).isPresent());
        // A null level also yields empty instead of throwing.
        assertFalse(dx.getGpuWithMaxMemory(null).isPresent());
        assertEquals("Big 11", dx.getGpuWithMaxMemory().get().getName());

        // the first GPU with a display gives the primary display, sized by its desktop rectangle
        assertEquals(new DisplayResolution(1920, 1080), dx.getPrimaryDisplaydevice(dx.getGpus()).getResolution());
        // Each Mode element becomes one resolution, so 1280,720 and 1920,1080 give two.
        assertEquals(2, dx.getGpus().get(1).getDisplays().get(0).getResolutions().size());
    }
}
