/*
 * Names the CallPayload typed by CapabilitySet and this package's OptionSet.
 */
package configuration

import app.input.model.CallPayload

interface ConfigurationTransformer : CallPayload<CapabilitySet, OptionSet>
