/*
 * Performs the usual SimpleModule setup, then registers QuararixJacksonDeserializers with the
 * mapper given at construction, which its created deserializers use for introspection.
 */
package quararix.json;

import smartbixlibs.com.fasterxml.jackson.databind.Module;
import smartbixlibs.com.fasterxml.jackson.databind.ObjectMapper;
import smartbixlibs.com.fasterxml.jackson.databind.module.SimpleModule;

public class QuararixJacksonModule extends SimpleModule {
	private ObjectMapper mapper;

	public QuararixJacksonModule(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public void setupModule(Module.SetupContext context) {
		super.setupModule(context);

		context.addDeserializers(new QuararixJacksonDeserializers(mapper));
	}
}
