/*
 * Adapts Licence.Companion's gumroad method into a function from string-field maps to a
 * Licence.Answer.
 */
package app.dorvavio.home

internal class LicenceClosure(private val receiver: Licence.Companion) : (Map<String, String>) -> Licence.Answer {
    override fun invoke(fields: Map<String, String>): Licence.Answer = receiver.gumroad(fields)
}
