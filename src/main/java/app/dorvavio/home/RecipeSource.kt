/*
 * Declares one call through which an implementation returns its list of templates.
 */
package app.dorvavio.home

interface RecipeSource { fun templates(): List<Template> }
