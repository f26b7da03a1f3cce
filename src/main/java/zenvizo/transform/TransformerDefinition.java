/*
 * Carries a transformer's configuration, passed unchanged to configure, and an optional
 * post-processor class name; neither is checked here.
 */
package zenvizo.transform;

import zenvizo.util.ClassVersion;

/**
 * D&#233;finition d'un transformer d&#233;ploy&#233; : sa configuration (ConfigProperty[], ou un autre objet selon le
 * transformer), remise &#224; {@link Transformer#configure}.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TransformerDefinition {
	Object configuration;

	public Object getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Object configuration) {
		this.configuration = configuration;
	}

	String postProcessor;

	/** @return la classe PostProcessor appliqu&#233;e apr&#232;s le transformer, ou null */
	public String getPostProcessor() {
		return postProcessor;
	}

	public void setPostProcessor(String postProcessor) {
		this.postProcessor = postProcessor;
	}
}
