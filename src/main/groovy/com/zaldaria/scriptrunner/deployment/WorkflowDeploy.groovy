/*
 * Merges rules declared in a yaml config into workflows that already exist in Jira, then posts the
 * result through Jira's workflow REST endpoints. add drives the run in a fixed order. First it
 * rewrites script references in rule configs, uploading local files before anything else. Then it
 * bulk-reads the named workflows and converts each one into update form. For every transition
 * matched to a declared transition it merges post functions, conditions and validators, then
 * validates the whole request and posts it. Rules are matched by the id in their parameters,
 * falling back to their own id; a match replaces the Jira rule, anything else is appended, and
 * placement directives can move it. Each HTTP call goes straight to Jira when a user and token are
 * configured, otherwise through a proxy endpoint chosen by operation.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.workflow.ScriptReference
import com.zaldaria.scriptrunner.deployment.schema.workflow.Transition
import com.zaldaria.scriptrunner.deployment.schema.workflow.Workflow
import com.zaldaria.scriptrunner.deployment.schema.workflow.WorkflowConfigCodec
import com.zaldaria.scriptrunner.deployment.schema.workflow.WorkflowRuleConfig
import com.zaldaria.scriptrunner.deployment.schema.workflow.WorkflowRuleWithPlacement
import com.atlassian.jira.rest.clientv3.model.ConditionGroupUpdate
import com.atlassian.jira.rest.clientv3.model.Transition.TypeEnum
import com.atlassian.jira.rest.clientv3.model.TransitionUpdateDTO
import com.atlassian.jira.rest.clientv3.model.WorkflowReadResponse
import com.atlassian.jira.rest.clientv3.model.WorkflowRuleConfiguration
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdate
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdateRequest
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdateResponse
import com.atlassian.jira.rest.clientv3.model.WorkflowUpdateValidateRequestBean
import com.atlassian.jira.rest.clientv3.model.WorkflowValidationError
import com.atlassian.jira.rest.clientv3.model.WorkflowValidationErrorList
import com.fasterxml.jackson.databind.ObjectMapper

import groovy.util.logging.Slf4j

import java.nio.file.Path

import kong.unirest.Unirest

/**
 * Adds ScriptRunner workflow post functions, validators and conditions to a Jira workflow.
 * The workflow itself should already exist (this only adds extensions to existing workflows)
 */
@Slf4j
class WorkflowDeploy extends AbstractExtensionDeploy {

    /**
     * Path of the bulk read; the validation and update paths are built by appending to it. All
     * three must be keys of PROXY_OPERATIONS for proxy mode to work.
     */
    private static final String WORKFLOW_API_PATH = '/rest/api/3/workflows'
    /**
     * Rule key that marks SR conditions, which lets collectSrIds and mergeConditions tell managed
     * conditions apart from built-in ones.
     */
    private static final String SR_CONDITION_RULE_KEY = WorkflowFunctionType.CONDITION.ruleKey
    /**
     * Built in the constructor with the same configuration. It uploads local script files and
     * reads path-based scripts during preprocessing.
     */
    private final ScriptManagerDeploy scriptManagerDeploy

    /**
     * Maps each Jira path that add posts to the last URL segment of the proxy endpoint.
     * postViaProxy throws for any path not listed here, so another endpoint needs its own entry.
     */
    private static final Map<String, String> PROXY_OPERATIONS = [
            '/rest/api/3/workflows' : 'read',
            '/rest/api/3/workflows/update/validation' : 'validate',
            '/rest/api/3/workflows/update' : 'update',
    ]

    /**
     * The deploy and its Script Manager helper are given the same configuration, so uploads and
     * workflow calls target the same site.
     */
    WorkflowDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration)
        this.scriptManagerDeploy = new ScriptManagerDeploy(atlassianConfiguration, groovyScriptsRoot)
    }

    /**
     * Read failures throw, while validation and update failures are only logged and the method
     * returns normally. Workflows named in the config but absent from Jira are not in the read
     * response, so they are skipped without a message.
     */
    void add(List<Workflow> workflowsToDeploy) {
        // The security config is used both for script uploads and for proxy calls, so it is
        // obtained once and passed down to each of them.
        def securityConfig = getSecurityConfig()
        if (!workflowsToDeploy) {
            log.info("No workflow configurations to deploy")
            return
        }
        // Must run before merging, because it rewrites each rule's config parameter in place.
        // Those same rule objects are later inserted into the update request.
        preprocessWorkflowConfigs(workflowsToDeploy, securityConfig)

        // The spread operator collects each declared workflow's name; the bulk read returns only
        // workflows with these names.
        def workflowNames = workflowsToDeploy*.name
        def bulkReadResponse = postToWorkflowApi(
                securityConfig,
                WORKFLOW_API_PATH,
                ["workflowNames": workflowNames],
                WorkflowReadResponse
        )

        // Nothing can be merged without the Jira workflow, so any 4xx or 5xx read response aborts
        // the whole deploy with an exception.
        if (bulkReadResponse.status >= 400) {
            log.error(
                    "Error finding workflows. Searched for names {}. " +
                            "Response status was {} with raw body {}. " +
                            "Note that the workflow needs to already existing in Jira in order to add ScriptRunner workflow functions to it.",
                    workflowNames, bulkReadResponse.status, bulkReadResponse.rawBody
            )
            throw new IllegalStateException("Failed to find existing workflow")
        }

        def bulkReadResponseBody = bulkReadResponse.body
        // An empty result returns quietly. If only some names are found, the run carries on with
        // those.
        if (bulkReadResponseBody.workflows.isEmpty()) {
            log.warn("None of the requested workflows were found. You will need to import the workflows before we can add ScriptRunner functions to them.")
            return
        }

        // StatusReference (on jira) -> Status name (chosen by user)
        def statusRefToName = bulkReadResponseBody.statuses.collectEntries {
            // Declared transitions name their source and target statuses, while Jira transitions
            // carry opaque status references. This map lets findAssociatedTransition and
            // validateNameOnlyTransition compare the two.
            [(it.statusReference): it.name]
        }

        // go through each workflow on Jira, find matching one in config, create an update and insert our SR things into it
        def mapper = JacksonObjectMapperProvider.get()

        // need to convert the WorkflowReadResponse into a WorkflowUpdateRequest format to post an update
        // currently they are just WorkflowReadResponse format (since that's the format returned from bulk read)
        def workflowUpdateRequest = new WorkflowUpdateRequest().tap {
            // convert statuses to format for update
            it.statuses = mapper.convertValue(bulkReadResponseBody.statuses, List)
            // Each read workflow becomes one WorkflowUpdate. associatedWorkflow is null when no
            // declared workflow has this name; then findAssociatedTransition returns null for
            // every transition, and all of them are posted unchanged.
            it.workflows = bulkReadResponseBody.workflows.collect { workflowOnJiraAsRead -> // read = retrieved from the workflow API
                def associatedWorkflow = workflowsToDeploy.find { yamlWorkflow ->
                    yamlWorkflow.name == workflowOnJiraAsRead.name
                }
                // convert to update type
                def update = mapper.convertValue(workflowOnJiraAsRead, WorkflowUpdate)
                // After convertValue, transitions may hold TransitionUpdateDTO objects or generic
                // maps, which is why both passes below check instanceof before converting.
                def transitions = update.transitions
                log.debug("Transitions: ${transitions} of type ${transitions.getClass()}")

                // Convert Jira transitions for the name-only validation
                List jiraTransitionsConverted = transitions.collect { transitionObj ->
                    transitionObj instanceof TransitionUpdateDTO ?
                            transitionObj :
                            mapper.convertValue(transitionObj, TransitionUpdateDTO)
                }

                // Validate name-only identifiers before processing
                associatedWorkflow?.transitions?.each { yamlTransition ->
                    validateNameOnlyTransition(yamlTransition, jiraTransitionsConverted, statusRefToName)
                }

                // Second pass builds the list that is posted. Each matched transition is
                // converted, mutated through put, and returned in place of the original.
                transitions = transitions.collect { transitionObj ->
                    // Convert/reuse TransitionUpdateDTO
                    TransitionUpdateDTO transition = transitionObj instanceof TransitionUpdateDTO ?
                            transitionObj :
                            mapper.convertValue(transitionObj, TransitionUpdateDTO)

                    // Find the matching transition in the yaml workflow
                    def associatedTransition = findAssociatedTransition(
                            associatedWorkflow,
                            transition,
                            statusRefToName
                    )
                    // Transitions with no declared counterpart go back in their original read
                    // form, untouched.
                    if (!associatedTransition) {
                        return transitionObj
                    }

                    // Merges Jira's current post functions with the declared ones, then applies
                    // placements. The ACTION type also makes gatherUpdates encode each declared
                    // config map into a string.
                    def updatedActions = gatherOrderedUpdates(
                            transition.actions as List,
                            associatedTransition.postFunctions,
                            WorkflowFunctionType.ACTION
                    )
                    // Replaces the whole actions list; Jira rules that had no declared counterpart
                    // are still in it, in their original order.
                    transition.put("actions", updatedActions)

                    // conditions are only valid on non-initial transitions; posting conditions on one would be an error.
                    if (transition.type != TypeEnum.INITIAL && transition.type != TypeEnum.INITIAL.name()) {
                        // merge SR conditions into existing conditions, preserving conditions/groups not managed by us
                        def currentConditions
                        // The type is compared both to the enum and to its name because a
                        // converted transition may hold either form. Existing conditions are
                        // converted into a ConditionGroupUpdate so mergeConditions can edit the
                        // tree in place; if there are none, an empty ALL root is created. That
                        // empty root is posted even if the yaml declares no conditions.
                        if (transition.conditions) {
                            currentConditions = mapper.convertValue(transition.conditions, ConditionGroupUpdate)
                        } else {
                            // No conditions yet - create new group
                            currentConditions = new ConditionGroupUpdate().tap { operation = ConditionGroupUpdate.OperationEnum.ALL }
                        }
                        // Mutates currentConditions in place. It returns early, leaving the tree
                        // as converted, when the yaml transition declares neither conditions nor
                        // groups.
                        mergeConditions(currentConditions, associatedTransition.conditions)
                        transition.put("conditions", currentConditions)
                    } else if (associatedTransition.conditions?.conditions || associatedTransition.conditions?.conditionGroups) {
                        // Reached only for an initial transition whose yaml declares conditions.
                        // Those conditions are dropped and the rest of the transition still
                        // deploys.
                        log.warn("""
                                    You cannot add conditions to the initial transition of a workflow.
                                    Proceeding with the update otherwise, but conditions on initial transitions will not
                                    deploy, as this would lead to an error.""".stripIndent())
                    }

                    // Validators follow the same replace, append and placement rules as post
                    // functions, but without config encoding.
                    def updatedValidators = gatherOrderedUpdates(
                            transition.validators as List,
                            associatedTransition.validators,
                            WorkflowFunctionType.VALIDATOR
                    )
                    transition.put("validators", updatedValidators)

                    // Runs after the merge, so declared ids are already in place and only SR rules
                    // left on Jira that no config entry mentions are reported.
                    logUndeclaredSrFunctions(workflowOnJiraAsRead.name, transition, associatedTransition)

                    transition
                }

                // The merged list replaces the update's transitions, including the untouched ones,
                // so the posted workflow keeps every transition.
                update.put("transitions", transitions)
                update
            }
        }

        // The validation endpoint receives the exact request that will later be posted, wrapped as
        // its payload.
        WorkflowUpdateValidateRequestBean updateValidateRequest = new WorkflowUpdateValidateRequestBean().tap {
            payload = workflowUpdateRequest
        }

        log.debug("Sending update request for validation: ${updateValidateRequest}")

        def validationResponse = postToWorkflowApi(
                securityConfig,
                "${WORKFLOW_API_PATH}/update/validation",
                updateValidateRequest,
                WorkflowValidationErrorList
        )

        log.debug("Validation Response: ${validationResponse.status}")

        // The body may be missing on an error response, hence the safe navigation; the status is
        // checked first in any case.
        def validation = validationResponse?.body
        // Any non-2xx status ends the run without an exception, and no workflow is updated.
        if (validationResponse.status >= 300) {
            log.error("Unexpected response from workflow update validation (${validationResponse.status}): ${validationResponse.rawBody}")
            log.error("Aborting workflow update due to validation errors")
            return
        }

        // A missing error list counts as empty, so the update goes ahead.
        def errors = validation?.errors ?: []
        // All workflows share one request, so a single ERROR-level entry blocks every workflow in
        // the batch.
        if (errors.any { it.level == WorkflowValidationError.LevelEnum.ERROR }) {
            log.error("Workflow update validation errors: {}", errors)
            log.error("Aborting workflow update due to validation errors")
            return
        } else {
            // Warnings are only logged; they never stop the update.
            def warnings = errors.findAll { it.level == WorkflowValidationError.LevelEnum.WARNING }
            if (!warnings.isEmpty()) {
                log.warn("Workflow update validation warnings: {}", warnings)
                log.warn("Proceeding with update attempt despite warnings")
            } else {
                log.info("No errors or warnings found in workflow update request. Posting update.")
            }
        }

        // Posts the same request object that passed validation.
        def updateResp = postToWorkflowApi(
                securityConfig,
                "${WORKFLOW_API_PATH}/update",
                workflowUpdateRequest,
                WorkflowUpdateResponse
        )

        // Only 2xx statuses count as success. A failure is logged but not thrown, so callers
        // cannot tell the two apart from the return.
        if (updateResp?.status >= 200 && updateResp?.status < 300) {
            log.info("Workflow update applied successfully for {} workflow(s)", updateResp.body.workflows?.size())
        } else {
            log.error("Workflow update failed. Status: {}, Body: {}", updateResp?.status, updateResp?.body)
        }

    }

    /**
     * Sends a POST request to a Jira workflow API endpoint, either directly to Jira (if
     * a user and token are configured) or via the ScriptRunner proxy at
     * {@code /sr-dispatcher/jira/admin/token/workflows-proxy/<operation>}.
     *
     * @param securityConfig the JWT-based security configuration for proxy calls
     * @param jiraApiPath the Jira REST API path (e.g. {@link #WORKFLOW_API_PATH})
     * @param body the request body object (will be serialized to JSON)
     * @param responseType the class to deserialize the response body into
     * @return a Unirest response with the deserialized {@code responseType}
     */
    private Object postToWorkflowApi(AbstractExtensionDeploy.SecurityConfig securityConfig, String jiraApiPath, Object body, Class responseType) {
        // Direct mode needs both credentials; if either is missing, the call goes through the
        // proxy with the JWT from securityConfig.
        def user = atlassianConfiguration.user
        def token = atlassianConfiguration.token

        if (user && token) {
            return postDirectToJira(jiraApiPath, body, responseType)
        } else {
            return postViaProxy(securityConfig, jiraApiPath, body, responseType)
        }
    }

    /**
     * Uses basic auth with the configured user and token against the base URL plus the Jira path,
     * and deserialises the body into responseType.
     */
    private Object postDirectToJira(String jiraApiPath, Object body, Class responseType) {
        def baseUrl = atlassianConfiguration.baseUrl
        def user = atlassianConfiguration.user
        def token = atlassianConfiguration.token

        // The Unirest call runs inside the inherited withSavedHeaders closure, and the closure's
        // value is returned as this method's result.
        withSavedHeaders {
            Unirest.post("${baseUrl}${jiraApiPath}")
                    .basicAuth(user, token)
                    .header("Content-Type", "application/json")
                    .body(body)
                    .asObject(responseType)
        }
    }

    private Object postViaProxy(AbstractExtensionDeploy.SecurityConfig securityConfig, String jiraApiPath, Object body, Class responseType) {
        // Example: '/rest/api/3/workflows/update' maps to 'update', which gives a proxy URL ending
        // in workflows-proxy/update.
        def operation = PROXY_OPERATIONS[jiraApiPath]
        if (!operation) {
            throw new IllegalArgumentException("No proxy operation mapping for Jira API path: ${jiraApiPath}")
        }

        def proxyUrl = "${securityConfig.baseUrl}/sr-dispatcher/jira/admin/token/workflows-proxy/${operation}"
        log.debug("Proxying workflow API call via {}", proxyUrl)

        // Authenticates with the JWT and sends the deployment tool header carrying the plugin
        // version; the body and response type are passed through unchanged.
        Unirest.post(proxyUrl)
                .header("Authorization", "JWT " + securityConfig.jwt)
                .header("Content-Type", "application/json")
                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                .body(body)
                .asObject(responseType)
    }

    /**
     * Plain Jackson mapper for the JSON string in each rule's config parameter. It is shared by
     * parseConfig and preprocessWorkflowConfigs and kept apart from the provider mapper that add
     * uses for model conversion.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()

    /**
     * Preprocesses workflow configs to:
     * 1. Upload any referenced local script files via Script Manager
     * 2. Replace script values: put the actual script content in additionalCode (or the Script Manager UUID in file for local files)
     *
     * This mutates the rules of workflowsToDeploy in place.
     */
    private void preprocessWorkflowConfigs(List<Workflow> workflowsToDeploy, AbstractExtensionDeploy.SecurityConfig securityConfig) {
        // Parse config JSON for every rule in one pass, keyed by rule identity
        def parsedConfigs = workflowsToDeploy
                .collectMany { workflow ->
                    workflow.transitions?.collectMany { transition ->
                        transition.postFunctions + collectAllConditionRules(transition.conditions) + transition.validators
                    } ?: []
                }
                .collectEntries(new IdentityHashMap()) { rule ->
                    def configJson = rule.parameters?.get('config')
                    // Post functions, every condition in nested groups and validators are all
                    // collected. Rules without a config parameter, or whose config fails to parse,
                    // map to null and are skipped in the rewrite loop.
                    [(rule): configJson ? parseConfig(configJson) : null]
                }

        // Collect all file paths referenced by scripts and conditions
        def allFilePaths = (
                parsedConfigs.values().findResults { it?.additionalCodeAsScriptReference?.file } +
                        parsedConfigs.values().findResults { it?.conditionFile }
        ).unique()

        // Upload all files at once
        def fileUuids = scriptManagerDeploy.uploadFiles(securityConfig, allFilePaths)

        // Rewrite configs that have scripts or conditionFile
        parsedConfigs.each { rule, config ->
            if (!config) return
            // Tracks whether anything changed, so that only configs that were actually rewritten
            // are serialised again.
            boolean mutated = false

            // fileUuids maps each local path to the id Script Manager returned. The paths were
            // de-duplicated first, so a file referenced by several rules is uploaded once.
            def scriptRef = config.additionalCodeAsScriptReference
            if (scriptRef) {
                resolveScriptReference(config, scriptRef, fileUuids)
                mutated = true
            }

            // conditionFile is swapped for its uploaded id. A missing id throws, stopping the
            // deploy before any workflow call is made.
            if (config.conditionFile) {
                def uuid = fileUuids[config.conditionFile]
                if (!uuid) {
                    throw new IllegalStateException("Missing Script Manager UUID for conditionFile: ${config.conditionFile}")
                }
                config.conditionFile = uuid
                mutated = true
            }

            if (mutated) {
                // Writes the config back as a JSON string in place of the original, on the same
                // rule object that add later merges.
                rule.parameters.put('config', objectMapper.writeValueAsString(config))
            }
        }
    }

    /**
     * Resolves an additionalCodeAsScriptReference by putting the actual script content
     * into config.additionalCode. For local files, the Script Manager UUID is passed via config.file
     * and additionalCode is set to an empty string (scripts are uploaded to Script Manager first).
     */
    private void resolveScriptReference(WorkflowRuleConfig config, ScriptReference scriptRef, Map<String, String> fileUuids) {
        // Fields are checked in order: inline script first, then path, then file. Only the first
        // one set takes effect.
        scriptRef.validate()

        if (scriptRef.script) {
            // Inline script text is used as is.
            config.additionalCode = scriptRef.script
        } else if (scriptRef.path) {
            // Path-based scripts are read now and embedded, so nothing is uploaded for them.
            config.additionalCode = scriptManagerDeploy.readFileContent(scriptRef.path)
        } else if (scriptRef.file) {
            // For local files, pass the Script Manager UUID via config.file and clear additionalCode
            def uuid = fileUuids[scriptRef.file]
            // Every file reference should have been uploaded by preprocessWorkflowConfigs; a
            // missing id throws.
            if (!uuid) {
                throw new IllegalStateException("Missing Script Manager UUID for file: ${scriptRef.file}")
            }
            // Local files travel by Script Manager id, and additionalCode is emptied alongside.
            config.file = uuid
            config.additionalCode = ""
        }
    }

    /**
     * Any parse exception yields null plus a warning, so a malformed config is left untouched
     * instead of stopping the deploy.
     */
    private static WorkflowRuleConfig parseConfig(String configValue) {
        try {
            return objectMapper.readValue(configValue, WorkflowRuleConfig)
        } catch (Exception e) {
            log.warn("Failed to parse workflow config JSON for script processing: {}", e.message)
            return null
        }
    }

    /**
     * Scans Jira transition data for ScriptRunner functions by ID that aren't declared in extensions.yaml.
     */
    private static void logUndeclaredSrFunctions(String workflowName, TransitionUpdateDTO transition, Transition yamlTransition) {
        // Falls back to 'unknown' only for the log message.
        def transitionName = transition.name ?: 'unknown'
        def jiraConditions = (ConditionGroupUpdate) transition.conditions

        // One row per rule kind: label, Jira rules, declared rules and type. Conditions are
        // flattened on both sides so SR conditions inside nested groups are checked too.
        [
                ['post functions', transition.actions, yamlTransition.postFunctions, WorkflowFunctionType.ACTION],
                ['validators', transition.validators, yamlTransition.validators, WorkflowFunctionType.VALIDATOR],
                ['conditions', collectAllConditionRules(jiraConditions), collectAllConditionRules(yamlTransition.conditions), WorkflowFunctionType.CONDITION],
        ].each { label, jiraRules, yamlRules, type ->
            def ids = findUndeclaredSrFunctionIds(jiraRules, yamlRules, type)
            // At most one warning per rule kind, listing every undeclared id for that kind.
            if (ids) {
                log.warn("Workflow '{}', transition '{}' has ScriptRunner {} not declared in your configuration: {}. " +
                        "Consider adding them to your configuration.", workflowName, transitionName, label, ids)
            }
        }
    }

    /**
     * Handles logic for applying post functions, validators and conditions from extensions.yaml onto a workflow.
     *
     * - If a function from extensions.yaml does not match any function on Jira by id, it is added
     * - If it matches a function on Jira by id, it replaces that function
     *
     * @param rulesOnJira all functions of this type currently on the Jira workflow
     * @param rulesFromYaml all functions of this type specified in extensions.yaml for this workflow rule
     * @return the list of functions that should be submitted to the workflow update endpoint
     */
    private static List<WorkflowRuleConfiguration> gatherUpdates(
            def rulesOnJira,
            List<WorkflowRuleConfiguration> rulesFromYaml,
            WorkflowFunctionType functionType) {

        // A null declared list is treated as empty, so Jira's rules come back unchanged.
        rulesFromYaml = rulesFromYaml ?: []

        // for actions, the user provides a map. This needs to be encoded as a string
        if (functionType == WorkflowFunctionType.ACTION) {
            // Encoding is done in place on the declared rule objects, so the encoded string is
            // what gets posted and what later placement copies carry.
            rulesFromYaml.each {
                def actionConfig = it.parameters['config']
                def encodedConfig = WorkflowConfigCodec.encode(actionConfig)
                it.parameters.put('config', encodedConfig)
            }
        }

        // Map each Jira rule to its yaml replacement (or keep as-is if no match)
        def rulesWithReplacement = rulesOnJira.collect { ruleOnJira ->
            def jiraId = ruleId(ruleOnJira)
            // Example: Jira [a, b] with declared [b', c] gives [a, b'] here; b' replaces b at b's
            // position.
            // A rule without an id matches nothing.
            rulesFromYaml.find { jiraId != null && ruleId(it) == jiraId } ?: ruleOnJira
        }

        // Yaml rules that didn't match any Jira rule are additions
        def replacedIds = rulesWithReplacement.collect { ruleId(it) } as Set
        // Continuing the example: c is not among the replaced ids, so it is new.
        def newRules = rulesFromYaml.findAll { ruleId(it) == null || ruleId(it) !in replacedIds }

        // Jira order is kept and additions are appended, giving [a, b', c].
        return rulesWithReplacement + newRules
    }

    // The id in the rule's parameters, falling back to the rule's own id
    private static String ruleId(def rule) {
        // Example: a rule whose parameters hold id 'x' and whose own id is '7' is matched as 'x'.
        rule?.parameters?.id ?: rule?.id
    }

    /**
     * Handles {@code placement} directives from extensions.yaml by moving or inserting
     * the annotated rule at the specified position in the rules list. Rules with
     * {@code placement: { first: true }} are moved to the start, {@code last: true}
     * to the end, and {@code index: N} to the Nth position.
     *
     * @param rulesOnJira all functions of this type currently on the Jira workflow
     * @param rulesFromYaml all functions of this type specified in extensions.yaml for this workflow rule
     * @param functionType distinguishes what type of rule this is
     * @return the list of functions that should be submitted to the workflow update endpoint
     */
    static List<WorkflowRuleConfiguration> gatherOrderedUpdates(
            List rulesOnJira,
            List<WorkflowRuleWithPlacement> rulesFromYaml,
            WorkflowFunctionType functionType) {

        // A null declared list becomes empty, so placement handling loops over nothing.
        rulesFromYaml = rulesFromYaml ?: []

        // The declared rules still carry placement here; they are replaced by plain copies below
        // when they have one.
        def rulesConfig = gatherUpdates(rulesOnJira, rulesFromYaml, functionType)

        // Handle placements from extensions.yaml, eg. moving/inserting workflow rules
        // on updated and new rules in a list, within that list
        def rulesWithPlacement = rulesFromYaml.findAll { it?.placement }
        // Placements are applied in declaration order, so a later placement can shift a rule
        // placed earlier.
        rulesWithPlacement.each { ruleWithPlacement ->
            def id = ruleId(ruleWithPlacement)
            def placement = ruleWithPlacement.placement
            // The copy is taken after gatherUpdates, so for actions it already holds the encoded
            // config.
            def rule = withoutPlacement(ruleWithPlacement)
            // validate runs on the placement before it is used.
            placement.validate()

            // Removing first makes the index count over the list without this rule. Example: [a,
            // b, c] with b placed at index 0 gives [a, c], then [b, a, c].
            rulesConfig.removeAll { id != null ? ruleId(it) == id : it.is(ruleWithPlacement) }

            // Determine and perform insertion
            if (placement.index != null) {
                // Indexes past the end are clamped; index 9 on a two-rule list becomes 2, which
                // appends.
                def targetIndex = Math.min(placement.index, rulesConfig.size())
                rulesConfig.add(targetIndex, rule)
            } else if (placement.first) {
                rulesConfig.add(0, rule)
            } else if (placement.last) {
                rulesConfig << rule
            }
        }

        return rulesConfig
    }

    // Copies a rule with placement into a plain rule configuration
    private static WorkflowRuleConfiguration withoutPlacement(WorkflowRuleConfiguration rule) {
        // Rules without placement are returned as the same object.
        if (!(rule instanceof WorkflowRuleWithPlacement)) return rule
        return new WorkflowRuleConfiguration().tap {
            it.id = rule.id
            it.ruleKey = rule.ruleKey
            // The parameter map is copied into a new LinkedHashMap so the posted rule does not
            // share it with the declared rule; null parameters become an empty map.
            it.parameters = rule.parameters ? new LinkedHashMap(rule.parameters) : [:]
        }
    }

    /**
     * Finds SR-managed functions on Jira that aren't declared in extensions.yaml, returning their IDs.
     * Used to warn users about undeclared SR functions.
     */
    static List<String> findUndeclaredSrFunctionIds(
            List rulesOnJira,
            List rulesFromYaml,
            WorkflowFunctionType type) {
        // Declared ids come from parameters only, with no fallback to the rule's own id; a null
        // list gives an empty set.
        def yamlIds = (rulesFromYaml?.collect { it.parameters?.id } as Set) ?: ([] as Set)
        // Returns the parameter ids of Jira rules carrying this type's rule key that no declared
        // rule lists, or an empty list when Jira has none.
        rulesOnJira?.findAll { it?.ruleKey == type.ruleKey && it.parameters?.id !in yamlIds }
                ?.collect { it.parameters?.id } ?: []
    }

    /**
     * Collects all conditions from a ConditionGroupUpdate, recursively walking nested conditionGroups.
     */
    static List<WorkflowRuleConfiguration> collectAllConditionRules(ConditionGroupUpdate group) {
        // Depth first, root conditions first. Example: root [a] with groups [[b], [c, [d]]] gives
        // [a, b, c, d].
        if (!group) return []
        (group.conditions ?: []) + (group.conditionGroups ?: []).collectMany { collectAllConditionRules(it) }
    }

    /**
     * Recursively collects all SR condition IDs from a ConditionGroupUpdate tree.
     */
    private static Set<String> collectSrIds(ConditionGroupUpdate group) {
        (collectAllConditionRules(group).findAll { it?.ruleKey == SR_CONDITION_RULE_KEY }*.parameters*.id) as Set
    }

    /**
     * Merges conditions from a yaml ConditionGroup into the conditions returned by Jira.
     *
     * The Jira condition tree looks like:
     *   { operation: ALL, conditions: [non-SR built-in condition], conditionGroups: [{ operation: ANY, conditions: [SR conditions] }] }
     *
     * If the yaml declares conditions directly under the root, they are merged into the root-level conditions.
     * If the yaml declares conditionGroups, each group is matched against a not yet matched Jira conditionGroup
     * sharing an SR condition ID, preferring one with the same operation (ALL/ANY).
     */
    static void mergeConditions(ConditionGroupUpdate jiraConditions, ConditionGroupUpdate yamlConditions) {
        // With nothing declared, the Jira tree is left exactly as it came.
        if (!yamlConditions?.conditions && !yamlConditions?.conditionGroups) {
            return
        }

        // Both lists must exist so gatherUpdates and the appends below can work on them.
        if (!jiraConditions.conditions) {
            jiraConditions.conditions = []
        }
        if (!jiraConditions.conditionGroups) {
            jiraConditions.conditionGroups = []
        }

        // Merge root-level non-group conditions from yaml into jira root-level conditions
        jiraConditions.conditions = gatherUpdates(
                jiraConditions.conditions,
                yamlConditions.conditions,
                WorkflowFunctionType.CONDITION
        )

        // Match yaml conditionGroups to jira conditionGroups and merge each pair
        def alreadyMatched = []
        // Example: yaml root [X] and one ANY group [Y]; Jira root ALL [builtin] with an ANY group
        // [Y0, X0] sharing Y's id. The root becomes [builtin, X], the group becomes [Y, X0], and
        // the flat-id pass then strips X0. alreadyMatched stops two yaml groups from claiming the
        // same Jira group.
        def matchedJiraGroups = yamlConditions.conditionGroups.collect { yamlGroup ->
            def matched = mergeConditionGroup(jiraConditions, yamlGroup, alreadyMatched)
            // Holds either a Jira group or an appended yaml group, and both are skipped by later
            // matches.
            alreadyMatched << matched
            [srIds: collectSrIds(yamlGroup), jiraGroup: matched]
        }

        // SR conditions that yaml places at the root level are removed from the Jira condition groups.
        Set<String> flatSrIds = (yamlConditions.conditions?.findAll { it?.ruleKey == SR_CONDITION_RULE_KEY }
                ?.collect { it.parameters?.id } as Set) ?: [] as Set
        // Each SR condition declared at the root is removed from every Jira group and its
        // subgroups, so it ends up only at the root.
        if (flatSrIds) {
            // Walks the whole tree; groups appended from yaml are in the list too.
            jiraConditions.conditionGroups?.each { jiraGroup ->
                stripSrConditionsFromTree(jiraGroup, flatSrIds)
            }
        }

        // Remove SR conditions from matched Jira groups AND root that yaml explicitly places elsewhere
        matchedJiraGroups.each { mapping ->
            // Strip from root-level (not from the group being placed; that's handled by mergeConditionGroup)
            jiraConditions.conditions?.removeAll { it?.parameters?.id in mapping.srIds }
            // Strip from other matched Jira groups' subtrees (not from the target group)
            jiraConditions.conditionGroups?.each { jiraGroup ->
                if (!jiraGroup.is(mapping.jiraGroup)) {
                    // Compares by identity because two groups may be equal by value. A yaml
                    // group's own target keeps its ids, and every other group loses them.
                    stripSrConditionsFromTree(jiraGroup, mapping.srIds)
                }
            }
        }
    }

    /**
     * Matches a yaml conditionGroup against the existing Jira conditionGroups and merges them.
     *
     * Matching order:
     *   1. SR condition ID overlap with the same operation (ALL/ANY)
     *   2. SR condition ID overlap with any operation
     *   3. No match: append the yaml group as-is
     *
     * Nested conditionGroups in the yaml are recursively merged into the matched Jira group.
     *
     * @param jiraConditions the full Jira condition tree (root level)
     * @param yamlGroup a conditionGroup specified in extensions.yaml
     * @param alreadyMatched Jira groups already matched by previous yaml groups
     * @return the Jira group the yaml group was merged into, or the yaml group if it was appended
     */
    private static ConditionGroupUpdate mergeConditionGroup(
            ConditionGroupUpdate jiraConditions, ConditionGroupUpdate yamlGroup, List alreadyMatched = []) {

        // Ids come from the whole yaml subtree, so nested SR conditions count towards a match.
        def yamlSrIds = collectSrIds(yamlGroup)

        // Find the best matching Jira group: prefer SR ID overlap with the same operation, then SR ID overlap alone.
        // Exclude groups already matched by previous yaml groups in this call.
        def matchingJiraGroup = jiraConditions.conditionGroups.find { jiraGroup ->
            !alreadyMatched.any { it.is(jiraGroup) } &&
            jiraGroup.operation == yamlGroup.operation &&
            yamlSrIds.any { it in collectSrIds(jiraGroup) }
        }
        // Falls back to any unclaimed group sharing an id, ignoring the operation.
        if (!matchingJiraGroup) {
            matchingJiraGroup = jiraConditions.conditionGroups.find { jiraGroup ->
                !alreadyMatched.any { it.is(jiraGroup) } &&
                yamlSrIds.any { it in collectSrIds(jiraGroup) }
            }
        }

        // The Jira group keeps its own operation; the yaml group's operation only affects which
        // group is picked.
        if (matchingJiraGroup) {
            // Merge yaml conditions into the matched Jira group
            matchingJiraGroup.conditions = gatherUpdates(
                    matchingJiraGroup.conditions ?: [],
                    yamlGroup.conditions,
                    WorkflowFunctionType.CONDITION
            )
            // Recursively merge nested yaml conditionGroups
            yamlGroup.conditionGroups?.each { nestedYamlGroup ->
                mergeConditionGroup(matchingJiraGroup, nestedYamlGroup, alreadyMatched)
            }
            // Nested yaml groups were matched inside this group's own subgroups, with this group
            // as their root.
            return matchingJiraGroup
        } else {
            // No matching Jira group found: append the whole yaml group.
            jiraConditions.conditionGroups << yamlGroup
            // The appended yaml group is returned so mergeConditions can treat it as the target
            // and skip stripping it.
            return yamlGroup
        }
    }

    /**
     * Recursively removes SR-managed conditions with matching IDs from a condition tree.
     */
    private static void stripSrConditionsFromTree(ConditionGroupUpdate group, Set<String> idsToStrip) {
        // Matches by parameter id only, not by rule key.
        group.conditions?.removeAll { it?.parameters?.id in idsToStrip }
        // Recurses into every subgroup, so the ids are removed at any depth.
        group.conditionGroups?.each { stripSrConditionsFromTree(it, idsToStrip) }
    }

    /**
     * Validates that name-only transition identifiers in extensions.yaml are unambiguous.
     * If a transition specifies only a name (no id, sourceStatus, targetStatus, or type),
     * it must match exactly one transition in the workflow.
     *
     * @param yamlTransition the transition from extensions.yaml
     * @param allJiraTransitions all transitions from the Jira workflow being updated
     * @param statusRefToName mapping of status references to status names
     * @throws IllegalStateException if the name-only identifier matches multiple transitions
     */
    static void validateNameOnlyTransition(
            Transition yamlTransition,
            List<TransitionUpdateDTO> allJiraTransitions,
            Map<String, String> statusRefToName) {

        // Only yaml transitions identified by name alone are checked; any other identifier returns
        // at once.
        if (!yamlTransition.isNameOnlyIdentifier()) {
            return
        }

        // Count how many Jira transitions have this name
        def matchingJiraTransitions = allJiraTransitions.findAll { it.name == yamlTransition.name }

        // Zero or one Jira transition with the name passes; two or more make the name ambiguous.
        if (matchingJiraTransitions.size() > 1) {
            // Build descriptive error message
            def transitionDescriptions = matchingJiraTransitions.collect { jiraTransition ->
                def sourceStatusName = null
                // Only the first link's source is shown; a transition with no links is described
                // as having no source.
                if (jiraTransition.links && !jiraTransition.links.isEmpty()) {
                    def fromStatusRef = jiraTransition.links.first()?.fromStatusReference
                    if (fromStatusRef) {
                        sourceStatusName = statusRefToName[fromStatusRef]
                    }
                }
                // An unknown target reference shows as null in the message.
                def targetStatusName = statusRefToName[jiraTransition.toStatusReference]

                "id=${jiraTransition.id}, type=${jiraTransition.type}, " +
                        (sourceStatusName ? "sourceStatus='${sourceStatusName}'" : "no source (GLOBAL/INITIAL)") +
                        " -> targetStatus='${targetStatusName}'"
            }.join('\n  - ')

            // Thrown before any merging, so nothing is posted for this run.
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
     * Finds the transition in the yaml workflow that corresponds to a Jira transition.
     *
     * @param workflow The workflow from extensions.yaml
     * @param transitionOnJira The transition from Jira (TransitionUpdateDTO)
     * @param statusRefToName Mapping of status references to status names
     * @return The matching transition from the yaml, or null if not found
     * @throws IllegalStateException if multiple yaml transitions match the same identifier (ambiguous)
     */
    static Transition findAssociatedTransition(
            Workflow workflow,
            TransitionUpdateDTO transitionOnJira,
            Map<String, String> statusRefToName) {

        // No declared workflow or no declared transitions means the Jira transition is left
        // unchanged.
        if (!workflow?.transitions) {
            return null
        }

        // Get all the info we need to match
        def jiraTransitionId = transitionOnJira.id
        def jiraTransitionName = transitionOnJira.name
        // Stringified so it compares directly with the yaml type string.
        def jiraTransitionType = transitionOnJira.type?.toString()
        def jiraTargetStatusRef = transitionOnJira.toStatusReference
        def jiraTargetStatusName = statusRefToName[jiraTargetStatusRef]

        // Get source status if available
        def jiraSourceStatusName = null
        // Only the first link is used as the source, so a transition reachable from several
        // statuses is matched by that one only.
        if (transitionOnJira.links && !transitionOnJira.links.isEmpty()) {
            def fromStatusRef = transitionOnJira.links.first()?.fromStatusReference
            if (fromStatusRef) {
                jiraSourceStatusName = statusRefToName[fromStatusRef]
            }
        }

        // Priority 1: Match by ID identifier
        // Validate that ID-based matching is also unique
        def idMatches = workflow.transitions.findAll { yamlTransition ->
            yamlTransition.hasIdIdentifier() &&
                    yamlTransition.id?.toString() == jiraTransitionId?.toString()
        }

        // An id match wins outright; status and name identifiers are never consulted.
        if (idMatches.size() == 1) {
            return idMatches.first()
        } else if (idMatches.size() > 1) {
            throw new IllegalStateException(
                    "Multiple transitions in extensions.yaml have the same id '${jiraTransitionId}'. " +
                            "Transition IDs must be unique."
            )
        }

        // Priority 2: Match by status/type identifiers
        def statusMatches = workflow.transitions.findAll { yamlTransition ->
            yamlTransition.hasStatusBasedIdentifier() &&
                    matchesByStatusAndType(yamlTransition, jiraTransitionName as String, jiraSourceStatusName,
                            jiraTargetStatusName, jiraTransitionType)
        }

        // Reached only when no yaml id matched; a single status/type match wins.
        if (statusMatches.size() == 1) {
            return statusMatches.first()
        } else if (statusMatches.size() > 1) {
            def matchDescriptions = statusMatches.collect { it.identifierDescription }.join('; ')
            throw new IllegalStateException(
                    "Multiple transitions in extensions.yaml match the status-based criteria for transition " +
                            "'${jiraTransitionName}' (${jiraSourceStatusName ?: 'none'} -> ${jiraTargetStatusName}). " +
                            "Matching transitions: [${matchDescriptions}]. Please use more specific identifiers."
            )
        }

        // Priority 3: Match by name-only identifiers (least specific)
        def nameOnlyMatches = workflow.transitions.findAll { yamlTransition ->
            yamlTransition.isNameOnlyIdentifier() && yamlTransition.name == jiraTransitionName
        }

        // The least specific tier is used only when neither id nor status/type matched.
        if (nameOnlyMatches.size() == 1) {
            return nameOnlyMatches.first()
        } else if (nameOnlyMatches.size() > 1) {
            def matchDescriptions = nameOnlyMatches.collect { it.identifierDescription }.join('; ')
            throw new IllegalStateException(
                    "Multiple transitions in extensions.yaml use name-only identification with name '${jiraTransitionName}'. " +
                            "Matching transitions: [${matchDescriptions}]. " +
                            "Please add additional identifiers (id, sourceStatus, targetStatus, or type) to distinguish them."
            )
        }

        // No tier matched, so the Jira transition stays as it was read.
        return null
    }

    /**
     * Checks if a yaml transition matches a Jira transition using status and type identifiers.
     *
     * @param yamlTransition The transition from extensions.yaml
     * @param jiraTransitionName The name of the Jira transition
     * @param jiraSourceStatusName The source status name (may be null)
     * @param jiraTargetStatusName The target status name
     * @param jiraType The type of the Jira transition (INITIAL, GLOBAL, DIRECTED)
     * @return true if this yaml transition matches the Jira transition
     */
    private static boolean matchesByStatusAndType(
            Transition yamlTransition,
            String jiraTransitionName,
            String jiraSourceStatusName,
            String jiraTargetStatusName,
            String jiraType) {

        // If targetStatus is specified, it must match exactly
        if (yamlTransition.targetStatus != null &&
                yamlTransition.targetStatus != jiraTargetStatusName) {
            // A null field acts as a wildcard. Example: targetStatus 'Done' with type 'GLOBAL'
            // matches a GLOBAL transition into Done from any source.
            return false
        }

        // If sourceStatus is specified, it must match exactly
        if (yamlTransition.sourceStatus != null &&
                yamlTransition.sourceStatus != jiraSourceStatusName) {
            // An INITIAL or GLOBAL transition has a null source here, so any declared sourceStatus
            // rejects it.
            return false
        }

        // If type is specified, it must match exactly
        if (yamlTransition.type != null &&
                yamlTransition.type != jiraType) {
            // Compared against the stringified Jira type, so the yaml must use the same spelling,
            // such as 'DIRECTED'.
            return false
        }

        // If name is specified, it must match (as an additional constraint)
        if (yamlTransition.name != null &&
                yamlTransition.name != jiraTransitionName) {
            // A name adds to the status filters instead of standing alone.
            return false
        }

        // Every specified field matched, and fields left unset never reject.
        return true
    }
}
