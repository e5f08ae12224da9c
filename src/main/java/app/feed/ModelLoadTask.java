/*
 * Loads the requested model if it is not already loaded, then streams a reply through the
 * JsBatcher. A different loaded model is unloaded first. If free memory is short, the task
 * switches to the installed "mini" model or reports an error. Every outcome reaches the callback,
 * and the finally block always clears llm.busy and calls onIdle.
 */
package app.feed;

import app.chundu.yug.YugLlm;

public final class ModelLoadTask implements Runnable {
    public final YugLlm llm;
    public final String modelId;
    public final ModelInfo model;
    public final JsBatcher callback;
    public final String[] roles, texts;
    public final int maxTokens;
    public final float temperature;
    public final boolean think;

    public ModelLoadTask(YugLlm llm, String modelId, ModelInfo model, JsBatcher callback, String[] roles, String[] texts, int maxTokens, float temperature, boolean think) {
        this.llm = llm;
        this.modelId = modelId;
        this.model = model;
        this.callback = callback;
        this.roles = roles;
        this.texts = texts;
        this.maxTokens = maxTokens;
        this.temperature = temperature;
        this.think = think;
    }

    @Override
    public void run() {
        try {
            if (!modelId.equals(llm.loadedModelId)) {
                // The loaded id is cleared right after unloading. If the load below fails, the
                // next run then sees nothing loaded and tries again.
                if (llm.loadedModelId != null) { YugLlm.nUnload(); llm.loadedModelId = null; }
                /* Refuse to load if there clearly isn't enough free memory. */
                long freeNeed = (long) (model.sizeGb * 0.75 * 1024 * 1024 * 1024);
                // The memory need is three quarters of the model size. For example, sizeGb 2.0
                // needs 1.5 GiB, which is 1610612736 bytes. The fallback uses generate rather than
                // generateLoaded, and it is skipped when the requested model is "mini" itself.
                if (llm.availableMemory() < freeNeed && !model.id.equals("mini") && llm.isInstalled(YugLlm.findModel("mini"))) {
                    /* Not enough free memory for this model, but the lite model is available: use it instead. */
                    callback.append("[Not enough free memory for " + model.name + " right now – using Yug AI Lite instead.]\n\n");
                    llm.generate(YugLlm.findModel("mini"), roles, texts, maxTokens, temperature, think, callback);
                    return;
                }
                // When memory is short and no fallback applies, the error message shows the need
                // and the amount available. It suggests downloading the lite model only when a
                // different model was requested.
                if (llm.availableMemory() < freeNeed) { callback.sendResult("Not enough free memory to start " + model.name + " (needs about " + YugLlm.formatSize(freeNeed) + " free, " + YugLlm.formatSize(llm.availableMemory()) + " available). Close other apps and try again" + (model.id.equals("mini") ? "." : ", or download Yug AI Lite in the Model tab."), null); return; }
                // The second and fourth load arguments depend on isLowRam: 2048 and false on
                // low-RAM devices, and 4096 and true otherwise.
                if (!YugLlm.nLoad(llm.modelFile(model).getPath(), llm.isLowRam() ? 2048 : 4096, YugLlm.threadCount(), !llm.isLowRam())) { callback.sendResult("Couldn't load the model file. Try deleting and downloading it again.", null); return; }
                // The id is recorded only after nLoad succeeds, so a failed load leaves nothing
                // marked as loaded.
                llm.loadedModelId = modelId;
            }
            llm.generateLoaded(model, roles, texts, maxTokens, temperature, think, callback);
        } catch (Throwable t) { callback.sendResult("Yug AI error: " + t.getMessage(), null); }
        finally { llm.busy = false; llm.onIdle(); }
    }
}
