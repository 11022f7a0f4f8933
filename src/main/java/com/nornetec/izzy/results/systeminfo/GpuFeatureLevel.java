/*
 * Mutable holder for one D3dFeatureLevel. GraphicsProcessingUnit.getDxFeatureConstant reads
 * through it and treats a null level as 0.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * The Direct3D feature level a GPU supports.
 */
public class GpuFeatureLevel {

    private D3dFeatureLevel dxFeatureLevel;

    public GpuFeatureLevel(D3dFeatureLevel dxFeatureLevel) {
        this.dxFeatureLevel = dxFeatureLevel;
    }

    public D3dFeatureLevel getDxFeatureLevel() {
        return dxFeatureLevel;
    }

    public void setDxFeatureLevel(D3dFeatureLevel dxFeatureLevel) {
        this.dxFeatureLevel = dxFeatureLevel;
    }
}
