/*
 * Option type for configurations; it adds nothing to CallOutput.
 */
package configuration

import app.input.model.CallOutput

interface OptionSet : CallOutput
