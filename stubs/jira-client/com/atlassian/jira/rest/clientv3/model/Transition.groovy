/*
 * Stand-in for the Jira Cloud REST v3 client model, which no registry serves: only the members
 * that the deployment plugin uses, read and written as the JSON of the workflows API.
 */
package com.atlassian.jira.rest.clientv3.model

class Transition {
    enum TypeEnum { INITIAL, GLOBAL, DIRECTED }
}
