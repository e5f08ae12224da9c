/*
 * Holds the fixed details of one downloadable model. The download URL and licence link are built
 * from the repo name, and hfRepo itself is not stored.
 */
package app.feed;

public final class ModelInfo {
    public final String id, name, file, repo, url, licenseUrl;
    public final long sizeBytes;
    public final String checksum;
    public final double sizeGb;
    public final String params, ram;
    public ModelInfo(String id, String name, String file, String hfRepo, String repo, long sizeBytes, String checksum, double sizeGb, String params, String ram) {
        this.params = params; this.ram = ram;
        this.id = id; this.name = name; this.file = file; this.repo = repo; this.sizeBytes = sizeBytes; this.checksum = checksum; this.sizeGb = sizeGb;
        this.url = "https://huggingface.co/" + hfRepo + "/resolve/main/" + repo;
        /* The licence link points at the original repo: unsloth mirrors map to Qwen,
           and the -GGUF suffix is dropped. */
        String official = hfRepo.startsWith("unsloth/")
                ? hfRepo.replace("unsloth/", "Qwen/").replace("-GGUF", "")
                : hfRepo.replace("-GGUF", "");
        this.licenseUrl = "https://huggingface.co/" + official + "/blob/main/LICENSE";
    }
}
