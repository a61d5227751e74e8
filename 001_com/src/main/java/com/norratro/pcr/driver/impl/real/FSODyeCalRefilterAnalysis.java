/*
 * Holds dye calibration refilter settings in a bean and recomputes a refilter result from them
 * against the run's spectral wavelengths. A TaskExecutor built on the settings property runs
 * analyse as the task's response, and dispose shuts that executor down. The result property is
 * null until the first analysis. Two PathSteps expose the settings and result for property-path
 * navigation.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.SpectralWavelengths;
import com.norratro.pcr.device.run.FSODeviceRunSettings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.PathStep;

public class FSODyeCalRefilterAnalysis extends BeanDefault
  {
    private final FSODeviceRunSettings runSettings;
    private final Prop<FSODyeCalRefilterSettings> settings;
    /**
     * Starts as null, so readers must handle the case where no analysis has run yet.
     */
    private final Prop<FSODyeCalRefilterResult> result = 
      Props.editable(FSODyeCalRefilterResult.class, "result", (Changeable) null);
    private final TaskExecutor taskExe;

    @SuppressWarnings("unchecked")
    public FSODyeCalRefilterAnalysis(FSODeviceRunSettings runSettings, FSODyeCalRefilterSettings settings)
      {
        this.settings = editable(FSODyeCalRefilterSettings.class, "settings", settings);
        this.runSettings = runSettings;
        
        // The task is tied to the settings property, and its response delegates to analyse with
        // the task's cancel flag.
        Task task = BuildTask.on(this.settings)
          .withResponse(new CancellableResponse()
            {
              public void respond(AtomicBoolean cancel)
                {
                  analyse(cancel);
                }
            });
        taskExe = new TaskExecutor(task);
      }

    /**
     * Wavelengths are read from the run settings at call time, so each analysis uses the current
     * values. The result is replaced as a whole.
     */
    public void analyse(AtomicBoolean cancel)
      {
        SpectralWavelengths wavelengths = runSettings.spectralWavelengths().get();
        result.set(settings.get().refilter(wavelengths));
      }

    public Prop<FSODyeCalRefilterSettings> settings()
      {
        return settings;
      }

    public Prop<FSODyeCalRefilterResult> result()
      {
        return result;
      }

    public FSODeviceRunSettings runSettings()
      {
        return runSettings;
      }

    /**
     * Disposes the executor created in the constructor; call it once this analysis is no longer
     * needed.
     */
    public void dispose()
      {
        taskExe.dispose();
      }

    public static final PathStep<FSODyeCalRefilterAnalysis, FSODyeCalRefilterSettings>
      toSettings =
      new PathStep<FSODyeCalRefilterAnalysis, FSODyeCalRefilterSettings>()
      {
        @Override
        public Prop<FSODyeCalRefilterSettings> transform(FSODyeCalRefilterAnalysis record)
          {
            return record.settings();
          }
      };

    public static final PathStep<FSODyeCalRefilterAnalysis, FSODyeCalRefilterResult>
      toResult =
      new PathStep<FSODyeCalRefilterAnalysis, FSODyeCalRefilterResult>()
      {
        @Override
        public Prop<FSODyeCalRefilterResult> transform(FSODyeCalRefilterAnalysis record)
          {
            return record.result();
          }
      };
  }
