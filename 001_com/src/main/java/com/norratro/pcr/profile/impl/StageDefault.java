package com.norratro.pcr.profile.impl;

import com.norratro.pcr.acquisition.AcquisitionRequest;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.ThermalStage;

import java.util.HashMap;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * Default implementation of a {@link Stage}
 * 
 */
public class StageDefault extends BeanDefault implements Stage {

    Prop<Double> temperature;
    Prop<Double> rate;
    Prop<Double> hold;
    Prop<AcquisitionRequest> acquisitionRequest;
    Prop<CMap<String, String>> annotations;

    /**
     * @param s stage to copy values from
     */
    public StageDefault(Stage s) {
        // Shares the source's acquisition request and annotations values rather than creating new
        // ones.
        this(s, s.acquisitionRequest().get(), s.annotations().get());
    }

    /**
     * @param s stage to copy values from
     * @param acq
     */
    public StageDefault(ThermalStage s, AcquisitionRequest acq) {
        // Starts with an empty annotations map, sized for one entry.
        this(s.temperature().get(), s.rate().get(), s.hold().get(), acq, new HashMap<String, String>(1));
    }

    /**
     * @param s
     * @param acq
     * @param annotations
     */
    public StageDefault(ThermalStage s, AcquisitionRequest acq, Map<String, String> annotations) {
        // Copies only temperature, rate and hold values; later edits to the source stage do not
        // reach this stage.
        this(s.temperature().get(), s.rate().get(), s.hold().get(), acq, annotations);
    }

    /**
     * @param temperature short for {@link ThermalStage#temperature()}
     * @param rate short for {@link ThermalStage#rate()}
     * @param hold short for {@link ThermalStage#hold()}
     * @param acquisitionRequest
     * @param annotations
     */
    @Using({ "temperature", "rate", "hold", "acquisitionRequest", "annotations" })
    public StageDefault(double temperature, double rate, double hold, AcquisitionRequest acquisitionRequest,
            Map<String, String> annotations) {
        super();
        this.temperature = create("temperature", temperature);
        this.rate = create("rate", rate);
        this.hold = create("hold", hold);
        this.acquisitionRequest = create(AcquisitionRequest.class, "acquisitionRequest", acquisitionRequest);
        // Annotations are wrapped in a new map built from the given one when this stage is
        // created.
        this.annotations = createMap(String.class, String.class, "annotations", CMapDefault.create(annotations));
    }

    @Override
    public Prop<Double> hold() {
        return hold;
    }

    @Override
    public Prop<Double> rate() {
        return rate;
    }

    @Override
    public Prop<Double> temperature() {
        return temperature;
    }

    @Override
    public Prop<AcquisitionRequest> acquisitionRequest() {
        return acquisitionRequest;
    }

    @Override
    public Prop<CMap<String, String>> annotations() {
        return annotations;
    }

}
