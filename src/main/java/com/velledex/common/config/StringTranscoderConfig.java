/*
 * Configures a string pipeline: pre-transcoding replacements, then the named transcodings in array
 * order, then post-transcoding replacements, with each stage passing its output to the next. A
 * null array skips its stage, so with all three null the value comes back as given. validate
 * checks the same three arrays before use.
 */
package com.velledex.common.config;

public class StringTranscoderConfig
implements StringTranscoderAPI,
MoboConfigBase {
    private static final long serialVersionUID = -1260258717734491546L;
    private WriteRequestConfig.ReplacementValuesConfig[] postTranscodingReplacements;
    private WriteRequestConfig.ReplacementValuesConfig[] preTranscodingReplacements;
    private String[] transcodings;

    public WriteRequestConfig.ReplacementValuesConfig[] getPostTranscodingReplacements() {
        return this.postTranscodingReplacements;
    }

    public WriteRequestConfig.ReplacementValuesConfig[] getPreTranscodingReplacements() {
        return this.preTranscodingReplacements;
    }

    public String[] getTranscodings() {
        return this.transcodings;
    }

    public void setPostTranscodingReplacements(WriteRequestConfig.ReplacementValuesConfig[] postTranscodingReplacements) {
        this.postTranscodingReplacements = postTranscodingReplacements;
    }

    public void setPreTranscodingReplacements(WriteRequestConfig.ReplacementValuesConfig[] preTranscodingReplacements) {
        this.preTranscodingReplacements = preTranscodingReplacements;
    }

    public void setTranscodings(String[] transcodings) {
        this.transcodings = transcodings;
    }

    @Override
    public String transcode(String value) {
        if (this.preTranscodingReplacements != null) {
            for (WriteRequestConfig.ReplacementValuesConfig rcfg : this.preTranscodingReplacements) {
                value = rcfg.applyReplacement(value);
            }
        }
        if (this.transcodings != null) {
            for (String t : this.transcodings) {
                // Each name is looked up again on every call, so an unknown name fails here with
                // IllegalArgumentException unless validate has already rejected it.
                value = StringTranscoder.transcode(value, t);
            }
        }
        if (this.postTranscodingReplacements != null) {
            for (WriteRequestConfig.ReplacementValuesConfig rcfg : this.postTranscodingReplacements) {
                value = rcfg.applyReplacement(value);
            }
        }
        return value;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Running each transcoding on a sample string makes an unknown name throw during
        // validation rather than on first use; the sample result is discarded.
        if (this.transcodings != null) {
            for (String transcoding : this.transcodings) {
                StringTranscoder.transcode("test", transcoding);
            }
        }
        // Replacement checks run only after every transcoding name has been looked up
        // successfully.
        if (this.preTranscodingReplacements != null) {
            for (WriteRequestConfig.ReplacementValuesConfig rcfg : this.preTranscodingReplacements) {
                rcfg.validate();
            }
        }
        if (this.postTranscodingReplacements != null) {
            for (WriteRequestConfig.ReplacementValuesConfig rcfg : this.postTranscodingReplacements) {
                rcfg.validate();
            }
        }
    }
}
