/*
 * Merges ScriptRunner workflow functions from configuration into workflows that already exist on
 * Jira, then writes them back through the Jira workflows REST API. `add` makes three calls in a
 * fixed order: a bulk read of the named workflows, a validation call, and the update itself, and
 * it sends the same request object to the last two. Each Jira transition is matched to a
 * configured one by `findAssociatedTransition`, which tries the id first, then status and type
 * criteria, then the name alone. `validateNameOnlyTransition` first rejects configured names that
 * occur more than once on Jira. `gatherUpdates` merges rule lists by their `parameters.id`.
 */
package com.zaldaria

import com.zaldaria.schema.workflow.Transition
import com.zaldaria.schema.workflow.Workflow
import com.atlassian.jira.rest.clientv3.model.ConditionGroupUpdate
import com.atlassian.jira.rest.clientv3.model.TransitionUpdateDTO
import com.atlassian.jira.rest.clientv3.model.WorkflowReadResponse
import com.atlassian.jira.rest.clientv3.model.WorkflowRuleConfiguration
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdate
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdateRequest
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdateResponse
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdateValidateRequestBean
import com.atlassian.jira.rest.clientv3.model.WorkflowValidationError
import com.atlassian.jira.rest.clientv3.model.WorkflowValidationErrorList
import groovy.util.logging.Slf4j
import kong.unirest.Unirest

/**
 * Holds no state of its own beyond what the superclass keeps, so each call to `add` builds and
 * sends its requests from scratch.
 */
@Slf4j
public class WorkflowDeploy extends AbstractExtensionDeploy {

    /**
     * Base path for all three calls: bulk read, `/update/validation` and `/update`.
     */
    private static final String WORKFLOW_API_PATH = "/rest/api/3/workflows"

    public WorkflowDeploy(AtlassianConfiguration atlassianConfiguration) {
        super(atlassianConfiguration)
    }

    /**
     * Adds the ScriptRunner functions from the configuration to the transitions of workflows that already exist on Jira.
     * The workflows are validated on Jira before the update is posted.
     * @param workflowsToDeploy
     */
    public void add(List<Workflow> workflowsToDeploy) {
        // Called before the empty check, so it runs even when there is nothing to deploy.
        getSecurityConfig()
        if (workflowsToDeploy == null || workflowsToDeploy.isEmpty()) {
            log.info("No workflow configurations to deploy")
            return
        }
        def baseUrl = atlassianConfiguration.baseUrl
        def user = atlassianConfiguration.user
        def token = atlassianConfiguration.token

        // Spread-collects the configured names. The bulk read returns only workflows that already
        // exist, so configured names missing on Jira are silently skipped.
        def workflowNames = workflowsToDeploy*.name
        // Find all workflows that match the names in workflowsToDeploy. They have to already exist on Jira for us to apply Script Runner post functions to them.
        def bulkReadResponse = withSavedHeaders {
            // The read is a POST whose JSON body holds the name list. It returns workflows
            // together with a shared list of statuses that transitions refer to by reference.
            Unirest.post("${baseUrl}${WORKFLOW_API_PATH}")
                    .basicAuth(user, token)
                    .header("Content-Type", "application/json")
                    .body([workflowNames: workflowNames])
                    .asObject(WorkflowReadResponse)
        }

        // Only 4xx and 5xx abort here, and they abort with an exception. The later validation and
        // update failures are only logged.
        if (bulkReadResponse.status >= 400) {
            log.error("Error finding workflows. Searched for names {}. \nResponse status was {} with raw body {}.\nNote that the workflow needs to already existing in Jira in order to add ScriptRunner workflow functions to it.", workflowNames, bulkReadResponse.status, bulkReadResponse.rawBody)
            // Stop. Can't progress if we didn't find any workflows and/or couldn't get statuses.
            throw new IllegalStateException("Failed to find existing workflow")
        }
        def bulkReadResponseBody = bulkReadResponse.body
        // Finding none of the names is treated as a warning and ends the run without an error.
        if (bulkReadResponseBody.workflows.isEmpty()) {
            log.warn("None of the requested workflows were found. You will need to import the workflows before we can add ScriptRunner functions to them.")
            return
        }
        // statuses Map<String, String> status reference => status name
        def statusRefToNameCollection = bulkReadResponseBody.statuses.collectEntries { [(it.statusReference): it.name] }
        def objectMapper = JacksonObjectMapperProvider.get()
        def workflowUpdateRequest = new WorkflowUpdateRequest().tap {
            // Send the statuses back unchanged.
            statuses = objectMapper.convertValue(bulkReadResponseBody.statuses, List)
            workflows = bulkReadResponseBody.workflows.collect { workflowOnJira ->
                def associatedWorkflow = workflowsToDeploy.find { it.name == workflowOnJira.name }
                // Jackson converts the read shape into the update shape. Its transitions may come
                // back as maps rather than DTOs, which is why every later step converts them when
                // needed.
                def update = objectMapper.convertValue(workflowOnJira, WorkflowUpdate)
                def transitions = update.transitions
                // Logs the runtime class because the element type of `transitions` depends on that
                // conversion.
                log.debug "Transitions: $transitions of type ${transitions.getClass()}"

                // *** PRE-PASS: Validate name-only transitions for ambiguity ***
                // Convert all transitions to a common format for validation
                List transitionsForValidation = transitions.collect { Object transitionObj ->
                    transitionObj instanceof TransitionUpdateDTO ? transitionObj : objectMapper.convertValue(transitionObj, TransitionUpdateDTO)
                }

                // Validate each name-only transition from YAML against Jira
                associatedWorkflow?.transitions?.each { yamlTransition ->
                    validateNameOnlyTransition(yamlTransition, transitionsForValidation, statusRefToNameCollection)
                }

                // *** MAIN PASS: Apply updates ***
                transitions = transitions.collect { Object transitionObj ->
                    TransitionUpdateDTO transition = transitionObj instanceof TransitionUpdateDTO ? transitionObj : objectMapper.convertValue(transitionObj, TransitionUpdateDTO)

                    // Throws `IllegalStateException` on ambiguous configuration, which ends `add`
                    // before any validation or update request is sent.
                    def associatedTransition = findAssociatedTransition(associatedWorkflow, transition, statusRefToNameCollection)
                    // An unmatched transition keeps its original object, so Jira receives it
                    // unchanged.
                    if (!associatedTransition) {
                        // No associated transition found in the configuration, skip updating this transition
                        return transitionObj
                    }

                    // Update the config for all the RuleConfiguration subsets
                    def updatedActions = gatherUpdates(transition.actions, associatedTransition.postFunctions, WorkflowFunctionType.ACTION)
                    // Configured `postFunctions` are merged into the transition's `actions`, which
                    // is where post functions live in the update payload.
                    transition.put("actions", updatedActions)

                    // Compares against both the enum and its name, because the type may be an enum
                    // or a plain string depending on how the transition was converted.
                    if (transition.type == com.atlassian.jira.rest.clientv3.model.Transition.TypeEnum.INITIAL || transition.type == com.atlassian.jira.rest.clientv3.model.Transition.TypeEnum.INITIAL.name()) {
                        // On an initial transition, configured conditions are dropped with a
                        // warning rather than failing the whole update.
                        if (associatedTransition.conditions) {
                            log.warn("""
                                    You cannot add conditions to the initial transition of a workflow. 
                                    Proceeding with the update otherwise, but conditions on initial transitions will not 
                                    deploy, as this would lead to an error.""".stripIndent())
                        }
                    } else {
                        // The transition may have no conditions yet:
                        ConditionGroupUpdate currentConditions = transition.conditions ?: new ConditionGroupUpdate().tap {
                            // A new group uses `ALL`, so every merged condition must pass.
                            operation = ConditionGroupUpdate.OperationEnum.ALL
                        }
                        // Now apply the working update loop to the conditions:
                        def updatedConditions = gatherUpdates(currentConditions.conditions, associatedTransition.conditions, WorkflowFunctionType.CONDITION)
                        // The group object keeps its existing operation; only its condition list
                        // is replaced with the merged one.
                        currentConditions.conditions = updatedConditions
                        transition.put("conditions", currentConditions)
                    }

                    // Validators are merged for every matched transition, initial ones included.
                    def updatedValidators = gatherUpdates(transition.validators, associatedTransition.validators, WorkflowFunctionType.VALIDATOR)
                    transition.put("validators", updatedValidators)

                    // Replace the transition with the updated version
                    transition
                }
                // Replace the workflows transitions with the updated list - associate to existing update
                update.put("transitions", transitions)
                // Each Jira workflow yields one update entry. Together they replace the request's
                // workflow list.
                update
            }
        }

        // Validate before updating
        WorkflowUpdateValidateRequestBean updateValidateRequest = new WorkflowUpdateValidateRequestBean().tap {
            // Wraps the same request object that is posted to `/update` later, so what is
            // validated is exactly what is sent.
            payload = workflowUpdateRequest
        }
        log.debug "Sending update request for validation: ${updateValidateRequest.toString()}"
        // Jira answers the validation call with a list of errors and warnings rather than applying
        // anything.
        def validationResponse = withSavedHeaders {
            Unirest.post("${baseUrl}${WORKFLOW_API_PATH}/update/validation")
                    .basicAuth(user, token)
                    .header("Content-Type", "application/json")
                    .body(updateValidateRequest)
                    .asObject(WorkflowValidationErrorList)
        }
        log.debug "Validation Response: ${validationResponse.status}"

        // The body may be absent, for example when it fails to deserialize, hence the null-safe
        // access.
        def validation = validationResponse?.body
        // Any non-2xx answer ends the run with a log entry only; no exception is thrown and
        // nothing is updated.
        if (validationResponse.status >= 300) {
            log.error("Unexpected response from workflow update validation (${validationResponse.status}): ${validationResponse.rawBody}")
            log.error("Aborting workflow update due to validation errors")
            return
        }

        // A missing error list counts as no errors.
        def errors = validation?.errors ?: []
        // A single `ERROR`-level entry blocks the whole update, including workflows that validated
        // cleanly.
        if (errors.any { it.level == WorkflowValidationError.LevelEnum.ERROR }) {
            log.error("Workflow update validation errors: {}", errors)
            log.error("Aborting workflow update due to validation errors")
            return
        }
        // Warnings are logged but never block the update.
        def warnings = errors.findAll { it.level == WorkflowValidationError.LevelEnum.WARNING }
        if (!warnings.isEmpty()) {
            log.warn("Workflow update validation warnings: {}", warnings)
            log.warn("Proceeding with update attempt despite warnings")
        } else {
            log.info("No errors or warnings found in workflow update request. Posting update.")
        }

        // Posts the already-validated request unchanged.
        def updateResp = withSavedHeaders {
            Unirest.post("${baseUrl}${WORKFLOW_API_PATH}/update")
                    .basicAuth(user, token)
                    .header("Content-Type", "application/json")
                    .body(workflowUpdateRequest)
                    .asObject(WorkflowUpdateResponse)
        }

        // A failed update is logged, not thrown, so callers cannot tell it apart from success by
        // the return.
        if (updateResp?.status >= 200 && updateResp?.status < 300) {
            log.info("Workflow update applied successfully for {} workflow(s)", updateResp.body.workflows?.size())
        } else {
            log.error("Workflow update failed. Status: {}, Body: {}", updateResp?.status, updateResp?.body)
        }
    }

    /**
     * Merges rule lists by `parameters.id`. Jira rules keep their order, and a Jira rule is
     * swapped for the first configured rule with the same id. Configured rules with unseen ids are
     * appended. Example: Jira [A(id 1), B(id 2)] and configured [A'(id 1), C(id 3)] give [A', B,
     * C]. Jira rules not in configuration are kept, never removed.
     */
    private static List<WorkflowRuleConfiguration> gatherUpdates(
            Object rulesOnJira,
            List<WorkflowRuleConfiguration> rulesFromYaml,
            WorkflowFunctionType functionType
    ) {
        // Map Jira Rules of the same ID as the YAML rules to the new YAML values
        def rulesWithReplacement = ((List) rulesOnJira).collect { ruleOnJira ->
            def newConfig = rulesFromYaml.find { it.parameters.id != null && it.parameters.id == ruleOnJira?.parameters?.id }
            // Elvis keeps the Jira rule whenever no configured rule has its id; a rule without an
            // id matches nothing.
            return newConfig ?: ruleOnJira
        }

        // Find all the config in YAML that does NOT match the existing ids
        def newRules = rulesFromYaml.findAll {
            // The id list is rebuilt for each configured rule. Because it is taken from the
            // already-merged list, any configured rule that replaced a Jira rule is excluded here
            // and not added twice. A configured rule without an id is always added.
            it.parameters.id == null || !(rulesWithReplacement*.parameters*.id.contains(it.parameters.id))
        }

        // List `+` builds a new list; neither input is modified.
        return rulesWithReplacement + newRules
    }

    /**
     * Finds the associated transition configuration from extensions.yaml for a given transition on Jira.
     * <p>
     * Uses a priority-based matching approach:
     * <ol>
     *   <li>First, try matching by unique 'id' identifier</li>
     *   <li>Then, try matching by status-based identifiers (targetStatus, sourceStatus, type)</li>
     *   <li>Finally, fall back to 'name'-only matching (only if no other identifiers are specified in YAML)</li>
     * </ol>
     * <p>
     * If any matching step finds more than one matching transition in extensions.yaml, an exception is thrown.
     *
     * @param workflow      The workflow configuration from extensions.yaml
     * @param transitionOnJira The transition data from Jira
     * @param statusRefToName  Map of status reference -> status name
     * @return The matching transition configuration, or null if no match is found
     * @throws IllegalStateException if multiple transitions in extensions.yaml match the same criteria
     */
    static com.zaldaria.schema.workflow.Transition findAssociatedTransition(
            Workflow workflow,
            TransitionUpdateDTO transitionOnJira,
            Map<String, String> statusRefToName) {

        // A null workflow or an empty transition list means no configuration applies, so the Jira
        // transition stays untouched.
        if (!workflow?.transitions) {
            return null
        }

        // Extract transition properties
        def jiraTransitionId = transitionOnJira.id
        def jiraTransitionName = transitionOnJira.name
        // Converted to a string so it can be compared with the configured type, which is compared
        // as text.
        def jiraTransitionType = transitionOnJira.type?.toString()

        // Null when the reference is absent from the status map; a configured `targetStatus` then
        // cannot match.
        def jiraTargetStatusName = statusRefToName[transitionOnJira.toStatusReference]
        // Derive source status from links.fromStatusReference
        def jiraSourceStatusName = null
        // Only the first link's source is used. A transition with no links, such as a global one,
        // has a null source status.
        if (transitionOnJira.links && !transitionOnJira.links.isEmpty()) {
            // Use the fromStatusReference of the first link
            def fromStatusRef = transitionOnJira.links.first()?.fromStatusReference
            if (fromStatusRef) {
                jiraSourceStatusName = statusRefToName[fromStatusRef]
            }
        }

        // Step 1: Try to find by unique ID
        def idMatches = workflow.transitions.findAll { yamlTransition ->
            yamlTransition.hasIdIdentifier() &&
            yamlTransition.id?.toString() == jiraTransitionId?.toString()
        }

        // A single id match wins outright, even if status or name rules would also match other
        // entries.
        if (idMatches.size() == 1) {
            return idMatches.first()
        }

        // Duplicate ids in configuration are a hard error, not a first-wins choice.
        if (idMatches.size() > 1) {
            throw new IllegalStateException(
                    "Multiple transitions in extensions.yaml have the same id '${jiraTransitionId}'. " +
                    "Transition IDs must be unique."
            )
        }

        // Step 2: Try to find by status-based identifiers
        def statusMatches = workflow.transitions.findAll { yamlTransition ->
            yamlTransition.hasStatusBasedIdentifier() &&
            matchesByStatusAndType(yamlTransition, jiraTransitionName, jiraSourceStatusName, jiraTargetStatusName, jiraTransitionType)
        }

        // Only reached when no configured transition matched by id.
        if (statusMatches.size() == 1) {
            return statusMatches.first()
        }

        // Lists each candidate's identifier description so the user can see which entries collide.
        if (statusMatches.size() > 1) {
            def matchDescriptions = statusMatches.collect { it.identifierDescription }.join("; ")
            throw new IllegalStateException(
                    "Multiple transitions in extensions.yaml match the status-based criteria for transition " +
                    "'${jiraTransitionName}' (${jiraSourceStatusName ?: 'none'} -> ${jiraTargetStatusName}). " +
                    "Matching transitions: [${matchDescriptions}]. Please use more specific identifiers."
            )
        }

        // Step 3: Fall back to name-only matching (only if no other identifiers specified in YAML)
        def nameOnlyMatches = workflow.transitions.findAll { yamlTransition ->
            yamlTransition.isNameOnlyIdentifier() &&
            yamlTransition.name == jiraTransitionName
        }

        // Name-only entries are considered only after both stronger strategies found nothing.
        if (nameOnlyMatches.size() == 1) {
            return nameOnlyMatches.first()
        }

        // Two name-only entries with the same name are rejected here. Ambiguity on the Jira side
        // is caught earlier by `validateNameOnlyTransition`.
        if (nameOnlyMatches.size() > 1) {
            def matchDescriptions = nameOnlyMatches.collect { it.identifierDescription }.join("; ")
            throw new IllegalStateException(
                    "Multiple transitions in extensions.yaml use name-only identification with name '${jiraTransitionName}'. " +
                    "Matching transitions: [${matchDescriptions}]. " +
                    "Please add additional identifiers (id, sourceStatus, targetStatus, or type) to distinguish them."
            )
        }

        // No match found
        return null
    }

    /**
     * Pre-validates that a name-only transition from YAML isn't ambiguous on Jira.
     * <p>
     * This should be called before processing transitions to fail fast if there's ambiguity.
     * Only validates transitions that use name-only identification (no id, sourceStatus, targetStatus, or type).
     * <p>
     * If multiple transitions on Jira have the same name, and the YAML only specifies 'name',
     * it's impossible to determine which transition to configure, so this method throws an exception.
     *
     * @param yamlTransition     The transition configuration from YAML to validate
     * @param allJiraTransitions All transitions from Jira
     * @param statusRefToName    Map of status reference -> status name
     * @throws IllegalStateException if the transition name is ambiguous on Jira (multiple transitions with the same name)
     */
    static void validateNameOnlyTransition(
            com.zaldaria.schema.workflow.Transition yamlTransition,
            List<TransitionUpdateDTO> allJiraTransitions,
            Map<String, String> statusRefToName) {

        // Only validate name-only transitions
        if (!yamlTransition.isNameOnlyIdentifier()) {
            // Entries with any stronger identifier are resolved by id or status and cannot be
            // ambiguous by name here.
            return
        }

        // Find all transitions on Jira that match this name
        def matchingJiraTransitions = allJiraTransitions.findAll {
            // Compares against every Jira transition in the workflow, not just matched ones.
            it.name == yamlTransition.name
        }

        // Zero or one match passes. Zero is not an error here; such a configured transition simply
        // never gets applied.
        if (matchingJiraTransitions.size() > 1) {
            // Build a detailed list of the matching transitions for the error message
            def transitionDescriptions = matchingJiraTransitions.collect { jiraTransition ->
                def sourceStatusName = null
                if (jiraTransition.links && !jiraTransition.links.isEmpty()) {
                    def fromStatusRef = jiraTransition.links.first()?.fromStatusReference
                    if (fromStatusRef) {
                        sourceStatusName = statusRefToName[fromStatusRef]
                    }
                }
                // Source and target are resolved to names the same way as in matching, so the
                // message shows the values the user would write in configuration.
                def targetStatusName = statusRefToName[jiraTransition.toStatusReference]
                "id=${jiraTransition.id}, type=${jiraTransition.type}, " +
                "${sourceStatusName ? "sourceStatus='${sourceStatusName}'" : "no source (GLOBAL/INITIAL)"} -> " +
                "targetStatus='${targetStatusName}'"
            }.join('\n  - ')

            // Throws from inside the pre-pass, so no transition of any workflow is updated and no
            // request after the bulk read is sent.
            throw new IllegalStateException(
                    "Transition name '${yamlTransition.name}' is ambiguous - multiple transitions in the workflow " +
                    "have this name. Please specify additional identifiers in your extensions.yaml.\n" +
                    "Matching transitions on Jira:\n  - ${transitionDescriptions}\n\n" +
                    "You can disambiguate by adding one of:\n" +
                    "  - id: <numeric_id>\n" +
                    "  - sourceStatus: <status_name> and targetStatus: <status_name>\n" +
                    "  - targetStatus: <status_name> and type: <INITIAL|GLOBAL|DIRECTED>"
            )
        }
    }

    /**
     * Checks if a YAML transition matches a Jira transition based on status and type criteria.
     * All specified criteria must match (AND logic).
     */
    private static boolean matchesByStatusAndType(
            com.zaldaria.schema.workflow.Transition yamlTransition,
            String jiraTransitionName,
            String jiraSourceStatusName,
            String jiraTargetStatusName,
            String jiraType) {

        // Check targetStatus if specified in YAML
        if (yamlTransition.targetStatus != null && yamlTransition.targetStatus != jiraTargetStatusName) {
            // A null criterion is ignored. For example, targetStatus "Done" alone matches every
            // transition into Done, whatever its source or type.
            return false
        }

        // Check sourceStatus if specified in YAML
        if (yamlTransition.sourceStatus != null && yamlTransition.sourceStatus != jiraSourceStatusName) {
            // A configured source never matches a transition with no links, because its Jira
            // source name is null.
            return false
        }

        // Check type if specified in YAML
        if (yamlTransition.type != null && yamlTransition.type != jiraType) {
            // String comparison against the enum's string form, such as "GLOBAL".
            return false
        }

        // If name is also specified, check it matches
        if (yamlTransition.name != null && yamlTransition.name != jiraTransitionName) {
            // The name acts as an extra filter here. A configured name plus `targetStatus` must
            // agree on both.
            return false
        }

        // All criteria given in the configured transition passed.
        return true
    }
}
